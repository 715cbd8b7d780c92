/*
 * Declares an abstract class with no members at all.
 */
package cn.m4399.operate;

public abstract class EmptyHelper {
}
