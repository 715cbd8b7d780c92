/*
 * Declares a single intercept hook that gets a request, a listener and a result holder.
 */
package cn.m4399.operate;

import net.Request;

public interface ResultCallback {

    void intercept(Request chain, ResultListener listener, ResultHolder holder);
}
