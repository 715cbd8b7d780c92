package cn.m4399.operate;

/**
 * Represents an operation that accepts no input and returns no result.
 */
public interface VoidCallback {
    /** Run the predefined code block. */
    void invoke();
}
