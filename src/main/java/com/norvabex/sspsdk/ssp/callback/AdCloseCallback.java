package com.norvabex.sspsdk.ssp.callback;

/** The screen that hosts a reward video and closes it. */
public interface AdCloseCallback {
}
