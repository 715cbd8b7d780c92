/*
 * The callback contract that receives a result's data together with its message.
 */
package app.callback;

public interface ResultListener {
    void onResult(app.result.ResultData data, app.result.ResultMessage message);
}
