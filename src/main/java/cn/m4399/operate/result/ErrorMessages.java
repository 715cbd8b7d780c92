package cn.m4399.operate.result;

import java.util.HashMap;

/** Messages by error code, built with chained {@link #put} calls. */
public class ErrorMessages extends HashMap<Object, Object> {
    @Override
    public ErrorMessages put(Object code, Object message) {
        super.put(code, message);
        return this;
    }
}
