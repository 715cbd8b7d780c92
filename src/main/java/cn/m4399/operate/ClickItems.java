package cn.m4399.operate;

import android.view.View;

/**
 * The one-key login pages' settings: their layouts, the app logo, extra clickable views, the
 * protocols the player consents to, whether consent starts ticked, closing and animations.
 */
public class ClickItems {

    /** A view of the page, by id, and what a click on it does. */
    public static class Item {
        public final int id;
        public final View.OnClickListener listener;

        public Item(int id, View.OnClickListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }

    /**
     * Default layouts by resource name; subclasses override them to use their own.
     */
    public int loginLayout() {
        return ResUtils2.layoutId("ct_account_login_activity");
    }

    public int privacyLayout() {
        return ResUtils2.layoutId("ct_account_privacy_activity");
    }

    /** 0: the app's own logo. */
    public int logoResId() {
        return 0;
    }

    /** None besides the page's own. */
    public Item[] customViews() {
        return new Item[0];
    }

    /** The player ticks consent. */
    public boolean privacyChecked() {
        return false;
    }

    /** A failed login closes the page unless another login way shows. */
    public boolean autoFinish() {
        return true;
    }

    public int enterAnim() {
        return 0;
    }

    public int exitAnim() {
        return 0;
    }

    /** The carrier's service terms. */
    public Privacy.Protocol[] protocols() {
        // Takes the third entry of ServiceTerms.termsZhCn, so that array needs at least three
        // entries.
        return new Privacy.Protocol[]{new Privacy.Protocol(ServiceTerms.termsZhCn[2],
                ResUtils2.getString(ResUtils2.stringId("m4399_login_privacy_protocol_unicom")))};
    }
}
