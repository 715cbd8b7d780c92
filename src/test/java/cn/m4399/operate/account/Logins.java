package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.ApiResult;
import standin.ApiServer;

/** Logs a player in through the login window, as a finished login page does (for other areas' tests). */
public final class Logins {
    /**
     * Returns only once the test server has recorded play time for the player, so callers start
     * from a finished login.
     */
    public static void logIn(Activity game, UserModel player) throws InterruptedException {
        // The start callback is left empty; the result handed in below is what drives the login.
        LoginWindow.getInstance().start(game, 0, result -> { });
        LoginWindow.getInstance().handleResult(new ApiResult(200, true, "success", player));
        // The login completes after its session check: its first heartbeat then reaches the server.
        GameHost.until(() -> ApiServer.ACCOUNTS.get(player.uid).has("play_time"));
    }
}
