package cn.m4399.operate;

public interface ResultCallback {

    /**
     * Implementations receive the chain, the listener and the result holder together.
     */
    void intercept(Chain chain, ResultListener listener, ResultHolder holder);
}
