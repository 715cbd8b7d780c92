package videoshare;

import cn.m4399.operate.AbstractPlaceholder2;

/**
 * Holds the share channel item type used by the dialog's grid adapter.
 */
abstract class ShareDialogBase extends AbstractPlaceholder2 {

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
