/*
 * Lets a null argument through and throws ClassCastException for any non-null one.
 */
package cn.m4399.operate;

public abstract class CastGuard {

    public static void rejectNonNull(Object o) {
        // 非空时抛出 ClassCastException
        if (o != null) {
            throw new ClassCastException();
        }
    }
}
