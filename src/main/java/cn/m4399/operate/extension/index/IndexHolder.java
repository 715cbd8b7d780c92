/*
 * Empty abstract class with no members or behaviour.
 */
package cn.m4399.operate.extension.index;

public abstract class IndexHolder {
}
