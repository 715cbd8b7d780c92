package com.norvabex.sspsdk.constant;

/** How an order is delivered, from its deliverType. */
public enum DeliverType {
    DELIVER_UNSUPPORTED, DELIVER_TRUEVIEW, DELIVER_SKIPPABLE_PRE_ROLL
}
