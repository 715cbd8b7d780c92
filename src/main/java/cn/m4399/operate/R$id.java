/*
 * Empty holder for view id resources; it declares no fields.
 */
package cn.m4399.operate;

public final class R$id {
}
