package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.provider.ProviderRegistry;

/** The banner of the pay success page: the player's VIP info, hidden when there is none. */
public class BannerBinder {
    public void bind(ViewGroup root) {
        // The layout must hold a TextView with this id.
        TextView banner = (TextView) root.findViewById(ResUtils2.viewId("m4399_ope_pay_success_banner"));
        String vipInfo = ProviderRegistry.getInstance().getUserModel().vipInfo;
        // Null or empty info hides the banner; the text is set either way.
        banner.setVisibility(TextUtils.isEmpty(vipInfo) ? View.GONE : View.VISIBLE);
        banner.setText(vipInfo);
    }
}
