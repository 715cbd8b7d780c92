/*
 * Its only member, a static init(), has an empty body.
 */
package cn.m4399.operate;

public abstract class EmptyHelper2
{
    public static void init()
    {
    }
}
