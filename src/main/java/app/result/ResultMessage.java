package app.result;

/**
 * The message that comes with a result to app.callback's listeners.
 */
public class ResultMessage {
}
