package app.result;

/**
 * The data of a result that app.callback's listeners receive.
 */
public class ResultData {
}
