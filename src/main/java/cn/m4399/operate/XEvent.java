/*
 * Base event with chainable setters for routing fields, data, priority, stickiness and a link to a
 * following event. The constructor builds an XEventTag from the concrete class and its argument,
 * and fixes id from the tag's two parts. sticky lives on the tag, not on the event. toString
 * prints only the fields that differ from their defaults.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * Event
 *
 * @see XEvent#data()
 * @see XEvent#next()
 */
public abstract class XEvent {

    public final XEventTag tag;
    public final int id;

    /**
     * The constructor's argument goes only into the tag, so this stays -1 until what(int) is
     * called.
     */
    protected int what = -1;
    String target;
    String source;
    protected long when;
    protected Object data;
    protected int priority = -1;

    /**
     * Forms a singly linked chain of events.
     */
    XEvent next;

    public XEvent(int what) {
        this.tag = new XEventTag(this.getClass(), what);
        this.id = tag.segmentId + tag.offsetId;
    }

    public XEvent what(int what) {
        this.what = what;
        return this;
    }

    public int what() {
        return what;
    }

    public XEvent target(String target) {
        this.target = target;
        return this;
    }

    public String target() {
        return this.target;
    }

    public XEvent source(String source) {
        this.source = source;
        return this;
    }

    public String source() {
        return this.source;
    }

    public long when() {
        return when;
    }

    public XEvent when(long when) {
        this.when = when;
        return this;
    }

    public XEvent sticky(boolean sticky) {
        this.tag.sticky = sticky;
        return this;
    }

    public boolean sticky() {
        return this.tag.sticky;
    }

    public Object data() {
        return this.data;
    }

    public XEvent data(Object data) {
        this.data = data;
        return this;
    }

    public XEvent priority(int priority) {
        this.priority = priority;
        return this;
    }

    public int priority() {
        return priority;
    }

    public XEvent next() {
        return next;
    }

    public XEvent next(XEvent next) {
        this.next = next;
        return this;
    }

    @NonNull
    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder("XEvent{");

        sb.append("id=").append(id);

        // Defaults are skipped: what and priority at -1, when at 0 or below, empty target or
        // source, non-sticky, null data.
        if (what > -1) {
            sb.append(", what=").append(what);
        }

        if (!TextUtils.isEmpty(target)) {
            sb.append(", target='").append(target).append('\'');
        }

        if (!TextUtils.isEmpty(source)) {
            sb.append(", source='").append(source).append('\'');
        }

        if (priority > -1) {
            sb.append(", priority=").append(priority);
        }

        if (when > 0) {
            sb.append(", when=").append(when);
        }

        if (tag.sticky) {
            sb.append(", sticky=").append(tag.sticky);
        }

        if (data != null) {
            sb.append(", data=").append(data);
        }

        if (next != null) {
            // Only the next event's id is printed, so a long chain does not expand inside one
            // string.
            sb.append(", next=").append(next.id);
        }

        sb.append('}');

        return sb.toString();
    }
}
