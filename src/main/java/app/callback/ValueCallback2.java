/*
 * The callback contract that receives an untyped value along with a result message.
 */
package app.callback;

public interface ValueCallback2 {
    void onValue(Object obj, app.result.ResultMessage message);
}
