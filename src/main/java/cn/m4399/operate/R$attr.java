/*
 * Empty holder for attribute resource ids; it declares no fields.
 */
package cn.m4399.operate;

public final class R$attr {
}
