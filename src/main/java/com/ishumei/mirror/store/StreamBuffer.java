/*
 * Holds a response code with its byte payload and can open an in-memory stream over it. It also
 * carries process-wide statics, among them appContext, which the store classes read to open their
 * preferences files.
 */
package com.ishumei.mirror.store;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class StreamBuffer {
    public static Context appContext;
    private InputStream stream;
    public static long timestamp;
    public static String lastValue;

    private int code;
    private int length;
    private byte[] data;


    public static Context getAppContext() {
        return appContext;
    }

    public int getLength() {
        return length;
    }

    public byte[] getData() {
        return data;
    }

    public int getCode(){
        return code;
    }

    /**
     * data must be non-null because its length is read here. The array is kept by reference.
     */
    public StreamBuffer(int code, byte[] data) {
        this.code = code;

        this.length = data.length;
        this.data = data;
        this.stream = null;
    }

    public StreamBuffer() {
    }

    /**
     * Each call returns a new stream positioned at the first byte. After the no-argument
     * constructor, data is null and this returns null.
     */
    public InputStream openStream() {
        InputStream result = null;
        if (this.data != null) {
            result = new ByteArrayInputStream(this.data);
        }
        return result;
    }
}
