/*
 * Opens a web page in the orientation the page requests, either as a dialog over the current
 * screen or as a full-screen fragment that rotates its host. The open methods store the request in
 * the static landscape flag, taken from an "&key=landscape" marker in the URL or from an
 * orientation word. showPage then compares that flag with the game's configured orientation.
 * initViews applies the flag to the host, and onDestroy restores the game's orientation.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import app.dialog.WebPageDialog;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.JsBridge;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.HtmlFragment;

public class HtmlOrientation extends HtmlFullScreenFragment {

  /**
   * Static: written by the open methods and read by initViews of the fragment they launch, so it
   * holds the latest request.
   */
  private static boolean landscape;

  public static void openAdjusted(Activity activity, CharSequence title, String url, String key) {
    // Example: with key "mode", "a?x=1&mode=landscape&y=2" sets landscape and becomes "a?x=1&y=2".
    // The marker needs its leading '&', so as the first parameter after '?' it is neither detected
    // nor removed.
    landscape = url.contains(landscapeParam(key));
    url = url.replace(landscapeParam(key), "");
    // title must be a String; any other CharSequence throws ClassCastException.
    showPage(activity, (String) title, url);
  }

  private static void showPage(Activity activity, String title, String url) {
    boolean followGame = DeviceInfo.getInstance().getConfig().isLandscape();

    // A request that differs from the game's orientation shows in a dialog. A matching request
    // opens full screen. Example: game landscape, page portrait gives a dialog.
    if (followGame && !landscape
        || !followGame && landscape) {
      WebPageDialog dialog = new WebPageDialog(activity, url,
          new BaseDialog.BaseDialogBuilder().setTitle(title));
      dialog.show();
    } else {
      HtmlFragment
          .builder()
          .setFragmentClass(HtmlOrientation.class)
          .setEntryUrl(url)
          .setTitleText(title)
          .showFullscreen(activity, OperateActivity.class);
    }
  }

  public static void openByOrientation(Activity activity, String title, String url, String orientation) {
    // "follow_game" sets landscape to the opposite of the game's orientation, "horizontal" means
    // landscape, and any other value, including null, means portrait.
    landscape = "follow_game".equals(orientation)
        ? !DeviceInfo.getInstance().getConfig().isLandscape() : "horizontal".equals(orientation);
    showPage(activity, title, url);
  }

  private static String landscapeParam(String key) {
    return "&" + key + "=landscape";
  }

  @Override
  protected void initViews() {
    super.initViews();

    setOrientation(
        landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    );
  }

  @Override
  public void onDestroy() {
    setOrientation(DeviceInfo.getInstance().getConfig().getOrientation());
    super.onDestroy();
  }

  @Override
  protected JsBridge[] getJsBridges() {
    return new JsBridge[]{
        new JsBridge() {
          @Override
          public boolean handle(WebView view, String action) {
            return false;
          }

          @Override
          public boolean matches(String action) {
            return action.startsWith("m4399://");
          }

          @Override
          public boolean test(Object url) {
            // The argument is cast to String; any other type throws ClassCastException.
            return matches((String) url);
          }
        }
    };
  }
}
