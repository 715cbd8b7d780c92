package cn.m4399.operate;

/** Carries a request's result code between the steps that handle it. */
public class ResultHolder {
    /**
     * Not final, so a later step can read it and set a new code.
     */
    public int code;

    public ResultHolder() {
    }

    public ResultHolder(int code) {
        this.code = code;
    }
}
