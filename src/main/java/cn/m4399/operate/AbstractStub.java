/*
 * Declares an empty abstract class with no members or behaviour.
 */
package cn.m4399.operate;

public abstract class AbstractStub {}
