package cn.m4399.operate;

/** How a start of a page in the game box went. */
public abstract class WebState {

    public enum Result {
        SUCCESS, FAILURE
    }

    /**
     * Hears whether the page started, as SUCCESS or FAILURE.
     */
    public interface Listener {
        void onResult(Result result);
    }
}
