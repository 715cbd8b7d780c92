package cn.m4399.operate;

/** The error of a request in the interceptor chain, by code. */
public class ResultError {
    public final int code;

    private ResultError(int code) {
        this.code = code;
    }

    /**
     * Each call makes a new instance; none are shared or cached.
     */
    public static ResultError of(int code) {
        return new ResultError(code);
    }
}
