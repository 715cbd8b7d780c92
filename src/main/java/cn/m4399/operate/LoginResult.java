package cn.m4399.operate;

/** The login that a payment waits for, as {@link AccountObserver} names it; none is kept. */
public class LoginResult {
}
