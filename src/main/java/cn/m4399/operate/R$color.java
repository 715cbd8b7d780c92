/*
 * Empty holder for color resource ids; it declares no fields.
 */
package cn.m4399.operate;

public final class R$color {
}
