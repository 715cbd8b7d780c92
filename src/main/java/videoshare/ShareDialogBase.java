package videoshare;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.AbstractPlaceholder2;
import cn.m4399.operate.ResUtils2;

/**
 * Holds the share channel item type used by the dialog's grid adapter, and shows one channel: its
 * icon over its label.
 */
class ShareDialogBase extends AbstractPlaceholder2 {
    private ImageView icon;
    private TextView label;

    @Override
    protected void initView(View itemView) {
        icon = itemView.findViewById(ResUtils2.id("m4399_ope_share_channel_icon"));
        label = itemView.findViewById(ResUtils2.id("m4399_ope_share_channel_label"));
    }

    @Override
    protected void bindView(int position, Object item) {
        ShareChannel channel = (ShareChannel) item;
        icon.setImageResource(channel.iconRes);
        label.setText(channel.label);
    }

    /**
     * One grid entry: a display label, which also serves as its identity in click handling, and an
     * icon resource.
     */
    static class ShareChannel {
        int iconRes;
        String label;

        ShareChannel(String label, int icon) {
            this.label = label;
            this.iconRes = icon;
        }
    }
}
