package cn.m4399.operate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.result.ApiResult;

/** The game's side in tests: its activity, with the SDK started for it as the game's init does. */
public final class GameHost {

    /**
     * Each call sets up a new activity and starts the SDK for it. compatNotch goes into the
     * config, so window tests can compare setups with and without notch support.
     */
    public static Activity start(boolean compatNotch) {
        Activity game = Robolectric.setupActivity(Activity.class);
        OperateConfig2 config = new OperateConfig2.OperateConfigBuilder(game)
                .setGameKey("mmcy").setCompatNotch(compatNotch).build();
        UserRecorder.init(game, config);
        // A new process: the player is the one in store, and no session check of an earlier test waits.
        ProviderRegistry.getInstance().checkCache();
        org.robolectric.util.ReflectionHelpers.setStaticField(SessionLoader.class, "pendingSession", null);
        DeviceInfo.getInstance().start(game, new EmptyDialogCallback() {
            @Override
            public void onFinished(boolean isLogin, UserInfo user) {
            }
        });
        return game;
    }

    /** Runs the main looper until the condition holds (the stand-in servers answer on their own threads), 10 s at most. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms give the 10 s bound. On timeout it returns without failing, so
        // callers must assert afterwards.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling after each sleep runs what other threads posted to the main looper in the
            // meantime.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The result that the call hands its callback. */
    public static ApiResult await(Consumer<Callback> call) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local. If the callback never
        // runs, null comes back after 10 s.
        ApiResult[] result = new ApiResult[1];
        call.accept(r -> result[0] = r);
        until(() -> result[0] != null);
        return result[0];
    }
}
