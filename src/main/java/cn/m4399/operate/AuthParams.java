package cn.m4399.operate;

/** The settings that a one-key login page is opened with (OneKeyContext holds them). */
public interface AuthParams {
}
