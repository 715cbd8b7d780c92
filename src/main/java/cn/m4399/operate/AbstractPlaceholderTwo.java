/*
 * Abstract class with no members, so it declares nothing for subclasses.
 */
package cn.m4399.operate;

public abstract class AbstractPlaceholderTwo {
}
