/*
 * Empty holder for animation resource ids; it declares no fields.
 */
package cn.m4399.operate;

public final class R$anim {
}
