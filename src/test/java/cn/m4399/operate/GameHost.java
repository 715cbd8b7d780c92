package cn.m4399.operate;

import android.app.Activity;

import org.robolectric.Robolectric;

/** The game's side in tests: its activity, with the SDK started for it as the game's init does. */
public final class GameHost {

    public static Activity start(boolean compatNotch) {
        Activity game = Robolectric.setupActivity(Activity.class);
        OperateConfig2 config = new OperateConfig2.OperateConfigBuilder(game)
                .setGameKey("mmcy").setCompatNotch(compatNotch).build();
        UserRecorder.init(game, config);
        DeviceInfo.getInstance().start(game, new EmptyDialogCallback() {
            @Override
            public void onFinished(boolean isLogin, UserInfo user) {
            }
        });
        return game;
    }
}
