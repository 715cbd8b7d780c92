/*
 * Checks that setting up AppActivity initialises the operations SDK, registers the activity and
 * sets the game key mmcy. A second init carrying an empty game key must neither call back nor
 * replace that key.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.EmptyDialogCallback;
import cn.m4399.operate.OperateConfig2;
import cn.m4399.operate.OperateInitializer;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.provider.ProviderRegistry;

/** The game's activity starts the operations SDK with the game's settings. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Test
    public void gameStartsTheSdkAndAnEmptyGameKeyLeavesItAsItWas() {
        AppActivity game = Robolectric.setupActivity(AppActivity.class);
        assertTrue(OperateInitializer.isInited());
        assertSame(game, ProviderRegistry.getInstance().getActivity());
        assertEquals("mmcy", DeviceInfo.getInstance().getConfig().getGameKey());

        // A one-element array lets the anonymous callback record that it ran.
        boolean[] heard = new boolean[1];
        OperateInitializer.init(game, new OperateConfig2.OperateConfigBuilder(game).setGameKey("").build(),
                new EmptyDialogCallback() {
                    @Override
                    public void onFinished(boolean isLogin, UserInfo user) {
                        heard[0] = true;
                    }
                });
        assertFalse(heard[0]);
        assertEquals("mmcy", DeviceInfo.getInstance().getConfig().getGameKey());
    }
}
