/*
 * An event type built by a static factory, whose tags pair this class with an event type number so
 * listeners can match it.
 */
package cn.m4399.operate.main;

import androidx.annotation.Keep;

import cn.m4399.operate.XEvent;
import cn.m4399.operate.XEventTag;

@Keep
public class PublicEvent extends XEvent {
    /**
     * The only event type number defined here.
     */
    public static final int E_CLICK_REPORT = 1;

    public PublicEvent(int event) {
        super(event);
    }

    public static PublicEvent obtain(int event) {
        return new PublicEvent(event);
    }

    public static XEventTag tag(int type) {
        return new XEventTag(PublicEvent.class, type);
    }
}
