/*
 * Turns the two-argument result listener into a single onData hook, which is never handed null
 * data.
 */
package app.callback;

public abstract class ResultCallback implements ResultListener {
    public abstract void onData(app.result.ResultData data);

    @Override
    public void onResult(app.result.ResultData data, app.result.ResultMessage message) {
        onData(data != null ? data : new app.result.ResultData());
    }
}
