package com.norvabex.sspsdk.core.event;

/** An outside listener of ad events, as ResponseParser holds one. */
public interface EventReporter {
}
