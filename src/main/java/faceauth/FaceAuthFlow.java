/*
 * Runs one verification as soon as it is constructed and lets any number of callers wait for the
 * outcome. The verifier's callback writes SUCCESS or FAILURE into a shared StatusObservable. Each
 * verifyAndNotify call adds an Observer, and because addObserver replays the current state at
 * once, a caller that registers after the result still receives it.
 */
package faceauth;

import android.app.Activity;

import cn.m4399.operate.Callback;
import cn.m4399.operate.FfmpegLoader;
import cn.m4399.operate.result.ApiResult;

import java.util.Observable;
import java.util.Observer;

public class FaceAuthFlow {
    private final FfmpegLoader verifier;

    private final StatusObservable status = new StatusObservable();

    public FaceAuthFlow(Activity activity) {
        verifier =
                new FfmpegLoader(
                        activity,
                        new Callback() {
                            @Override
                            public void onResult(ApiResult result) {
                                // setState notifies every registered observer, so each pending
                                // caller is answered from this one result.
                                status.setState(result.isSuccess() ? Status.SUCCESS : Status.FAILURE);
                            }
                        });
        // Starting in the constructor moves the state to STARTED before any caller can register.
        start();
    }

    private void start() {
        status.setState(Status.STARTED);
        verifier.start();
    }

    public void verify(final Callback callback) {
        verifyAndNotify(true, callback);
    }

    public void verifyAndNotify(final boolean showProgress, final Callback callback) {
        // When showProgress is true, the same observer that receives the final state closes the
        // progress dialog again.
        if (showProgress) verifier.showUpgradeProgress();
        status.addObserver(
                new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        Status state = status.getState();
                        // NOT_START and STARTED, including the replay made at registration, are
                        // ignored, so only a final state reaches the callback.
                        if (state == Status.SUCCESS || state == Status.FAILURE) {
                            if (showProgress) verifier.dismissProgressDialog();
                            callback.onResult(state == Status.SUCCESS ? ApiResult.SUCCESS : ApiResult.FAILURE);
                        }
                    }
                });
    }

    private enum Status {
        NOT_START,

        STARTED,

        FAILURE,

        SUCCESS,
    }

    private static class StatusObservable extends Observable {
        private Status state = Status.NOT_START;

        public synchronized Status getState() {
            return state;
        }

        // 注册后立即以当前状态回调一次
        @Override
        public synchronized void addObserver(Observer o) {
            super.addObserver(o);
            // The replay lets observers added after completion still see SUCCESS or FAILURE.
            o.update(this, state);
        }

        public synchronized void setState(Status state) {
            this.state = state;
            // notifyObservers does nothing unless setChanged has flagged a change first.
            setChanged();
            notifyObservers(state);
        }
    }
}
