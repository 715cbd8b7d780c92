/*
 * Subclasses decide how a tapped view leads to its activity and what a protocol tap does. build
 * only lays out the text and wires each span to those two hooks.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

/** The consent text: the prompt and each protocol's title, a link that opens it. */
public abstract class PrivacyText {

    public abstract Activity hostActivity(View v);

    protected abstract void onProtocolClick(Activity host, Privacy.Protocol privacy);

    public CharSequence build(ClickItems items) {
        SpannableStringBuilder text = new SpannableStringBuilder(ServiceTerms.termPrompts[0]);
        for (final Privacy.Protocol protocol : items.protocols()) {
            int start = text.length();
            text.append("《").append(protocol.title()).append("》");
            // Each span covers 《, the title and 》. Its exclusive flags keep later appended text
            // outside it. With no protocols, the text is the prompt alone.
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    onProtocolClick(hostActivity(widget), protocol);
                }
            }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
