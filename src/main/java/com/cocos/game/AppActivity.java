package com.cocos.game;

import android.os.Bundle;

import com.cocos.lib.CocosActivity;
import com.yourong.game.mmcy.R;

import cn.m4399.operate.EmptyDialogCallback;
import cn.m4399.operate.OperateConfig2;
import cn.m4399.operate.OperateInitializer;
import cn.m4399.operate.UserInfo;

/**
 * The game's activity: starts the operations SDK with the game's settings and opens the script
 * bridge to the ad networks.
 */
public class AppActivity extends CocosActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The game key comes from resources and the orientation from the activity's current
        // request.
        OperateConfig2 config = new OperateConfig2.OperateConfigBuilder(this)
                .setGameKey(getString(R.string.game_key))
                .setOrientation(getRequestedOrientation())
                .build();
        // Called after super.onCreate, with this activity as the SDK's host.
        OperateInitializer.init(this, config, new EmptyDialogCallback() {
            @Override
            public void onFinished(boolean login, UserInfo user) {
                Logger.i("", "SDK started, login: " + login + ", " + user);
                // No player logged in: the SDK's account centre opens the login.
                if (!login) {
                    OperateInitializer.openAccountCenter();
                }
            }
        });
        // Makes this activity the one on whose UI thread the ad calls run.
        JsbBridgeCallback.getInstance().register(this);
    }
}
