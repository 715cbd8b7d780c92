/*
 * Turns a string command from an in-app page into an action by checking its prefix in a fixed
 * order. The actions are copying to the clipboard, opening feedback or customer service, and game
 * box destinations. The rest are a tool web view, the ID card binding page, or, for anything else,
 * a full-screen HTML page. The first matching prefix wins. Each branch strips its prefix and pulls
 * values such as title, tool id or orientation out of the rest with plain string searches, not URL
 * parsing, so values are used without decoding.
 */
package cn.m4399.operate.component;

import cn.m4399.operate.result.ApiResult;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;

import cn.m4399.operate.ActivityLauncher2;
import cn.m4399.operate.AndroidVersion;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.HtmlFragment;

public abstract class JumpDispatcher {

    /**
     * url must not be null, since the first startsWith call would throw.
     */
    public static void dispatchJump(Activity act, Object parent, String url) {
        //复制
        if (url.startsWith("copy:")) {
            // replace removes every "copy:" occurrence, not only the prefix, so "copy:abc" copies
            // "abc".
            String buf = url.replace("copy:", "");
            StringUtils.copyToClipboard(buf);
            ToastUtils.show(ResUtils2.stringId("m4399_ope_auth_copy_success"));
        }
        //游戏反馈
        else if (url.startsWith("jump-to-feedback")) {
            // Full screen is requested when "fullscreen" appears anywhere in the string.
            FeedbackFragment.openComplaint(act, url.contains("fullscreen"));

        }
        //跳转到互动客服
        else if (url.startsWith("jump-to-server:") || url.startsWith(
                "jump-to-54-server:")) {
            boolean useLegacyService = url.startsWith("jump-to-server:");
            String title = ResUtils2.getString(ResUtils2.stringId("m4399_ope_index_customer_service_web_title"));
            String entryUrl = url.replace(!useLegacyService ? "jump-to-54-server:" : "jump-to-server:",
                    "");
            if (url.contains("&title=")) {
                String str = url.substring(url.indexOf("&title=")).replace("&title=", "");
                if (str.indexOf("&") > 0)
                    str = str.substring(0, str.indexOf("&"));
                title = str;
                if (useLegacyService) {
                    entryUrl = entryUrl.replace("&title=" + title, "");
                }
            }
            boolean is6xUp = AndroidVersion.sdkInt >= Build.VERSION_CODES.M;
            // Legacy commands and devices below Android M use CustomerServiceFragment;
            // showFullscreen can still switch to CustomerServiceFragment54 when the entry URL
            // contains sdk_54kf.
            Class fragment = useLegacyService || !is6xUp ?
                    CustomerServiceFragment.class :
                    CustomerServiceFragment54.class;
            HtmlFullScreenFragment54.newBuilder().setFragmentClass(fragment).setTitleText(title)
                    .setEntryUrl(entryUrl).showFullscreen(act, OperateActivity.class);
        }
        //跳转到圈子
        else if (url.startsWith("jump-to-circle")) {
            // Every game box branch passes the same trace label resource to ActivityLauncher2.
            new ActivityLauncher2().externalTrace(ResUtils2.stringId("m4399_ope_game_box_from_a_label"))
                    .openGameForum().launch(act);
        }
        //跳转到攻略
        else if (url.startsWith("jump-to-strategy")) {
            new ActivityLauncher2().externalTrace(ResUtils2.stringId("m4399_ope_game_box_from_a_label"))
                    .openStrategy().launch(act);
        }
        //跳转到动态
        else if (url.startsWith("jump-to-dynamic")) {
            new ActivityLauncher2().externalTrace(ResUtils2.stringId("m4399_ope_game_box_from_a_label"))
                    .openDefault().launch(act);
        }
        //跳转到服务(礼包)
        else if (url.startsWith("jump-to-gift")) {
            // A null app name here, while the post-coupon branch passes the name taken from the
            // command.
            new ActivityLauncher2().externalTrace(ResUtils2.stringId("m4399_ope_game_box_from_a_label"))
                    .openCoupon(null).launch(act);
        }
        // 跳转到网站
        else if (url.startsWith("jump-to-website")) {
            new ActivityLauncher2().externalTrace(ResUtils2.stringId("m4399_ope_game_box_from_a_label"))
                    .openTool().launch(act);
        }
        //游戏盒帖子详情
        else if (url.startsWith("jump-to-post-detail:")) {
            String postId = url.replace("jump-to-post-detail:", "");
            // A postId that is not a number throws NumberFormatException.
            new ActivityLauncher2().externalTrace(ResUtils2.stringId("m4399_ope_game_box_from_a_label"))
                    .openPost(Integer.parseInt(postId)).launch(act);
        }
        //游戏盒攻略详情页
        else if (url.startsWith("jump-to-post-coupon:")) {
            String appName = url.replace("jump-to-post-coupon:", "");
            new ActivityLauncher2().externalTrace(ResUtils2.stringId("m4399_ope_game_box_from_a_label"))
                    .openCoupon(appName)
                    .launch(act);
        }
        // 游戏盒活动详情页
        else if (url.startsWith("jump-to-game-box-activies:")) {
            String h5Url = url.replace("jump-to-game-box-activies:", "");
            int id = Integer.parseInt(Uri.parse(h5Url).getLastPathSegment().replace(".html", ""));
            new ActivityLauncher2().externalTrace(ResUtils2.stringId("m4399_ope_game_box_from_a_label"))
                    .activityDetail(id, h5Url)
                    .launch(act);
        }
        // 游戏盒工具类
        else if (url.startsWith("jump-to-game-box-tool:")) {
            // Errors in this branch, such as a non-numeric tool id, are caught and printed, so the
            // command then does nothing.
            try {
                String outerUrl = url.replace("jump-to-game-box-tool:", "");
                String toolId = "-1";
                String title = null;
                String innerUrl;
                if (url.contains("&game-box-tool-id=")) {
                    innerUrl = outerUrl.substring(0, outerUrl.indexOf("&game-box-tool-id="));
                    toolId = outerUrl.substring(outerUrl.indexOf("&game-box-tool-id=") +
                            "&game-box-tool-id=".length());
                    if (toolId.contains("&")) {
                        toolId = toolId.substring(0, toolId.indexOf("&"));
                    }
                } else {
                    if (url.contains("&game-box-tool-title=")) {
                        innerUrl = outerUrl.substring(0, outerUrl.indexOf("&game-box-tool-title="));
                    } else {
                        innerUrl = outerUrl;
                    }
                }
                if (url.contains("&game-box-tool-title=")) {
                    // The title takes everything after its marker to the end of the string, here
                    // "Map".
                    title = outerUrl.substring(outerUrl.indexOf("&game-box-tool-title=") + "&game-box-tool-title=".length());
                }

                new ActivityLauncher2().externalTrace(ResUtils2.stringId("m4399_ope_game_box_from_a_label"))
                        .message(title).title(innerUrl)
                        .openWebView(Integer.parseInt(toolId), title, innerUrl)
                        .launch(act);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (url.startsWith("jump-to-auth-H5:")) {
            String jumpUrl = url.replace("jump-to-auth-H5:", "");
            String cusTitle = null;
            int orientation = -1;
            // Landscape is checked first and its marker removed; orientation stays -1 when neither
            // marker is present.
            if (jumpUrl.contains("&bindIdCardFragmentOrientation=landscape")) {
                jumpUrl = jumpUrl.replace("&bindIdCardFragmentOrientation=landscape", "");
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (jumpUrl.contains("&bindIdCardFragmentOrientation=portrait")) {
                jumpUrl = jumpUrl.replace("&bindIdCardFragmentOrientation=portrait", "");
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            if (jumpUrl.contains("&jump-to-auth-H5-title=")) {
                String title = jumpUrl.substring(jumpUrl.indexOf("&jump-to-auth-H5-title="));
                cusTitle = title.replace("&jump-to-auth-H5-title=", "");
                jumpUrl = jumpUrl.replace("&jump-to-auth-H5-title=", "").replace(cusTitle, "");
            }
            // The callback is empty, so the binding result is not acted on here.
            BindIdCardFragment.start(act, true, orientation, cusTitle, jumpUrl, new Callback() {
                @Override
                public void onResult(ApiResult result) {
                }
            });
        } else {
            String title = null;
            int nav = 1;
            // A custom title runs to the end of the string and sets navigation to 0; otherwise
            // navigation is 1 and the title stays null.
            if (url.contains("&android-custom-title=")) {
                title = url.substring(url.indexOf("&android-custom-title=")).replace("&android-custom-title=", "");
                nav = 0;
            }
            HtmlFragment.HtmlFragmentBuilder builder = HtmlFragment.builder()
                    .setFragmentClass(HtmlFullScreenFragment.class)
                    .setNavigation(nav)
                    .setTitleText(title)
                    .setEntryUrl(title == null ? url : url.replace("&android-custom-title=" + title, ""));

            builder.showFullscreen(act, OperateActivity.class);
        }
    }
}
