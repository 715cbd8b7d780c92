package com.cocos.game;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cocos.lib.JsbBridge;

/**
 * The game's end of the script bridge. The script calls native with the ad call's type
 * ("initAd", "splashAd", "bannerAd", "interstitialAd", "rewardedVideoAd") and a JSON argument
 * whose "platform" names the ad network (csj, gdt, iqy, ks, sigmob); the call goes to that
 * network's AdMain on the UI thread, which answers through {@link #sendToScript} under the type.
 */
public class JsbBridgeCallback implements JsbBridge.ICallback {
    private static JsbBridgeCallback instance;
    private Activity activity;

    public static JsbBridgeCallback getInstance() {
        if (instance == null) {
            instance = new JsbBridgeCallback();
        }
        return instance;
    }

    /** Registers this bridge with the engine for the game's activity. */
    public void register(Activity activity) {
        // The activity held here runs the ad calls; a second register replaces it.
        this.activity = activity;
        JsbBridge.setCallback(this);
    }

    @Override
    public void onScript(String type, String arg) {
        // A null or empty argument becomes an empty object, and platform is then null.
        JSONObject json = arg == null || arg.isEmpty() ? new JSONObject() : JSON.parseObject(arg);
        String platform = json.getString("platform");
        // Posted to the activity's UI thread; onScript returns before the ad call runs.
        activity.runOnUiThread(() -> {
            // String.valueOf turns a missing platform into "null", which falls to default, so the
            // switch never meets a null.
            switch (String.valueOf(platform)) {
                case "csj":
                    com.cocos.game.csjAdManager.AdMain.getInstance().handlerAd(activity, type, json);
                    break;
                case "gdt":
                    com.cocos.game.gdtAdManager.AdMain.getInstance().handlerAd(activity, type, json);
                    break;
                case "ks":
                    com.cocos.game.ksAdManager.AdMain.getInstance().handlerAd(activity, type, json);
                    break;
                case "sigmob":
                    com.cocos.game.sigmobAdManager.AdMain.getInstance().handlerAd(activity, type, json);
                    break;
                case "iqy":
                    com.cocos.game.iqyAdManager.AdMain.getInstance().handlerAd(activity, type, json);
                    break;
                default:
                    // Unknown networks are only logged; this bridge sends the script no answer for
                    // them.
                    Logger.d("", "script call " + type + " on " + platform);
            }
        });
    }

    public void sendToScript(String key, String value) {
        JsbBridge.sendToScript(key, value);
    }
}
