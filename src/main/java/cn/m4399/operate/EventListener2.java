package cn.m4399.operate;

/**
 * Listener for SDK events and duration data.
 */
public abstract class EventListener2 {
    /**
     * Called when an SDK event happens.
     *
     * @param what The request code.
     * @param codex The message.
     * @param t Data of the event.
     */
    public abstract void onEvent(int what, String codex, Object t);

    /**
     * Called with duration data measured by the SDK.
     *
     * @param data The durations.
     */
    public abstract void onDurations(long... data);
}
