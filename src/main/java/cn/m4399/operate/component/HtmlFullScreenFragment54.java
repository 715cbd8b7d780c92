/*
 * Opens customer service pages full screen and routes them to one of two fragments based on the
 * entry URL. openCustomerService tags the URL with sdk_54kf plus orientation and alternate_link
 * values from the extras, then hands it to ServiceLaunchBuilder. showFullscreen parses a tagged
 * URL and takes the alternate link below Android M, otherwise the base URL with navigation, title
 * and orientation. It then reports a statistics code and starts the activity. The static fields
 * carry values between these calls, so they reflect the most recent launch.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.AndroidVersion;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.Stats;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Customer&#39;s Fragment with 54sdk API.
 */
public class HtmlFullScreenFragment54 extends HtmlFullScreenFragment {

    /**
     * Reset to empty on every showFullscreen call and set from the query only on the 54 path,
     * where it becomes null if the URL has no orientation parameter.
     */
    public static String orientation;
    /**
     * Set only by openCustomerService when extras are given and read by showFullscreen to pick the
     * statistics code, so it can keep a value from an earlier call.
     */
    private static boolean customerVip;

    public static ServiceLaunchBuilder newBuilder() {
        return new ServiceLaunchBuilder();
    }

    public void openCustomerService(Activity act, String url,
                                    JSONObject extras) {
        String title = ResUtils2.getString(ResUtils2.stringId("m4399_ope_index_customer_service_web_title"));
        int navigation = 0;
        if (extras != null) {
            // A missing title key yields an empty string, which replaces the default resource
            // title.
            title = extras.optString("title");
            navigation = extras.optInt("navigation");
            url = url + "?sdk_54kf" + "&orientation=" + extras.optString("orientation") + "&alternate_link=" + extras
                    .optString("alternate_link");
            customerVip = extras.optBoolean("customer_vip");
        }

        // CustomerServiceFragment is used when the URL is untagged; showFullscreen switches a
        // tagged URL to CustomerServiceFragment54.
        newBuilder().setFragmentClass(CustomerServiceFragment.class).setTitleText(title).setNavigation(navigation)
                .setEntryUrl(url).showFullscreen(act, OperateActivity.class);
    }

    public static class ServiceLaunchBuilder extends HtmlFragment.HtmlFragmentBuilder {

        private Map parseQuery(String rule) {
            Map querys = new HashMap();
            querys.put("url", rule.split("\\?sdk_54kf")[0]);
            Uri uri = Uri.parse(rule);
            Set<String> names = uri.getQueryParameterNames();
            for (String name : names) {
                querys.put(name, uri.getQueryParameter(name));
            }
            return querys;
        }

        @Override
        public void showFullscreen(Activity act, Class activityToBeHandled) {
            String entry = args.getString("HtmlFragment.KEY_ENTRY_URL");
            boolean using54Sdk = false;
            HtmlFullScreenFragment54.orientation = "";
            // The marker may appear anywhere in the entry URL, not only as its query start.
            if (!TextUtils.isEmpty(entry) && entry.contains("sdk_54kf")) {
                Map query = parseQuery(entry);
                // Below Android M with a non-empty alternate link, that link becomes the entry and
                // using54Sdk stays false, so the page opens in fragmentClass and reports 98.
                if (AndroidVersion.sdkInt < Build.VERSION_CODES.M
                        && !TextUtils.isEmpty((String) query.get("alternate_link"))) {
                    //使用alternate_link
                    args.putString("HtmlFragment.KEY_ENTRY_URL", (String) query.get("alternate_link"));
                } else {
                    args.putString("HtmlFragment.KEY_ENTRY_URL", (String) query.get("url"));
                    // Only an optionally signed digit string is accepted: "2" sets navigation to 2
                    // and "abc" leaves the builder's value alone; a digit string too long for int
                    // still matches and makes parseInt throw.
                    if (!TextUtils.isEmpty((String) query.get("navigation")) && ((String) query.get("navigation"))
                            .matches("-?\\d+")) {
                        args.putInt("HtmlFragment.KEY_NAVIGATION", Integer.parseInt((String) query.get("navigation")));
                    }
                    if (!TextUtils.isEmpty((String) query.get("title"))) {
                        args.putString("AbsFragment.KEY_FRAGMENT_TITLE", (String) query.get("title"));
                    }
                    HtmlFullScreenFragment54.orientation = (String) query.get("orientation");
                    using54Sdk = true;
                }
            }
            // statistics
            Stats.report(!using54Sdk ?
                    98 :
                    HtmlFullScreenFragment54.customerVip ?
                            61 :
                            100);

            // The builder's args, including any entry URL, navigation or title rewritten above,
            // become the activity extras.
            AbsActivity.newLauncher(act, activityToBeHandled)
                    .setEntryFragment(!using54Sdk ? fragmentClass : CustomerServiceFragment54.class)
                    .setExtras(args).start();
        }
    }
}
