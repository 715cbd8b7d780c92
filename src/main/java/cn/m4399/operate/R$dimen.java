/*
 * Empty holder for dimension resource ids; it declares no fields.
 */
package cn.m4399.operate;

public final class R$dimen {
}
