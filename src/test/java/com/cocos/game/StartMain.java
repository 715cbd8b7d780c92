/*
 * Runs the game's activity under Robolectric with the local API and ad servers, as a start-up that
 * prints what is on screen. It reports the app name, activity class, SDK init state and login
 * state, then the decor view tree. It waits for a dialog, prints that dialog's tree, and stops
 * both servers.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvabex.sspsdk.adrequest.RequestConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import adserver.AdServer;
import cn.m4399.operate.GameHost;
import cn.m4399.operate.OperateInitializer;
import cn.m4399.operate.provider.ProviderRegistry;
import standin.ApiServer;

/**
 * The start: the game's activity under Robolectric with the stand-in servers running; prints
 * what the screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {

    @Test
    public void start() throws Exception {
        ApiServer api = ApiServer.start();
        AdServer ads = new AdServer(RequestConfig.getStatKey());
        RequestConfig.setMixerUrl(ads.url("/mixer"));
        RequestConfig.setPingbackUrl(ads.url("/pingback"));
        // The ad SDK's URLs are set before the activity starts so its start-up requests reach the
        // local server.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getString(com.yourong.game.mmcy.R.string.app_name)
                + " (" + activity.getClass().getName() + "), SDK inited: " + OperateInitializer.isInited()
                + ", player logged in: " + ProviderRegistry.getInstance().getUserModel().isValid());
        print(activity.getWindow().getDecorView(), "");
        // With no player logged in, the start opens the login: its agreement shows over the game.
        GameHost.until(() -> ShadowDialog.getLatestDialog() != null);
        if (ShadowDialog.getLatestDialog() != null) {
            System.out.println("== over it: " + ShadowDialog.getLatestDialog().getClass().getSimpleName());
            print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "");
        }
        api.stop();
        ads.stop();
    }

    private static void print(View view, String indent) {
        // Each line gives the view's class, its text in quotes for TextViews, and "(hidden)" for
        // both INVISIBLE and GONE.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            // Children are printed depth-first, each level indented two more spaces.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
