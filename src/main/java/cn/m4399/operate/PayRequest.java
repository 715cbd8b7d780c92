package cn.m4399.operate;

/** A payment's request, as {@link PayManager#resetPay()} names it; it hands none out. */
public class PayRequest {
}
