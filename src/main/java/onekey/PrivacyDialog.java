/*
 * Builds an alert dialog whose message is PrivacyText's protocol text. Protocol taps and the agree
 * button go to the two abstract methods a subclass supplies, and the disagree button only closes
 * the dialog.
 */
package onekey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ClickItems;
import cn.m4399.operate.Privacy;
import cn.m4399.operate.PrivacyText;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.ServiceTerms;

/** Asks for consent to the protocols when the player logs in without ticking it. */
public abstract class PrivacyDialog extends AlertDialog {

    protected PrivacyDialog(final Activity activity, ClickItems items) {
        super(activity);
        setTitle(ServiceTerms.termTitles[0]);
        // The PrivacyText subclass names the dialog's activity as host for any tapped view and
        // passes protocol taps on to this dialog.
        setMessage(new PrivacyText() {
            @Override
            public Activity hostActivity(View v) {
                return activity;
            }

            @Override
            protected void onProtocolClick(Activity host, Privacy.Protocol privacy) {
                PrivacyDialog.this.onProtocolClick(host, privacy);
            }
        }.build(items));
        setButton(BUTTON_POSITIVE, activity.getString(ResUtils2.stringId("m4399_ope_account_agree")), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onAgree();
            }
        });
        setButton(BUTTON_NEGATIVE, activity.getString(ResUtils2.stringId("m4399_ope_account_disagree")), (OnClickListener) null);
    }

    @Override
    protected void onStart() {
        // The message view exists once the dialog has started. The next line gives it a link
        // movement method, without which the protocol links would not respond to taps.
        super.onStart();
        ((TextView) findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    public abstract void onAgree();

    public abstract void onProtocolClick(Activity host, Privacy.Protocol privacy);
}
