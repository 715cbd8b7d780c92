/*
 * Empty abstract base class that declares no members or behavior.
 */
package cn.m4399.operate;

public abstract class BaseHelper {
}
