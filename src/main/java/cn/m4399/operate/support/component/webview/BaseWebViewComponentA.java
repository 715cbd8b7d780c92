/*
 * Empty abstract type with no members, constructors or behavior.
 */
package cn.m4399.operate.support.component.webview;

public abstract class BaseWebViewComponentA {
}
