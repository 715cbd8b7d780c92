package app.dialog;

import android.app.Activity;

import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.support.app.WebDialog;

/** A web page in a dialog, with the builder's title on the navigation bar above it. */
public class WebPageDialog extends WebDialog {

    public WebPageDialog(Activity activity, String url, BaseDialogBuilder config) {
        // Uses navigation style 0 and the layout m4399_ope_support_fragment_html.
        this(activity, url, 0, config.setLayoutRes(ResUtils2.layout("m4399_ope_support_fragment_html")));
    }

    public WebPageDialog(Activity activity, String url, int navStyle, BaseDialogBuilder config) {
        super(activity, url, navStyle, config);
    }
}
