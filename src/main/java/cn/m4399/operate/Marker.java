package cn.m4399.operate;

/** Marker interface without members. */
public interface Marker {}
