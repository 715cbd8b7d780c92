package cn.m4399.operate;

import android.content.Context;

public class ContextHolder {

    private static ContextHolder instance;
    private final Context context;

    private ContextHolder(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // Each call replaces the instance from any earlier call.
        instance = new ContextHolder(context);
    }
}
