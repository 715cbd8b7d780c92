package cn.m4399.operate.main.share;

import java.io.Serializable;

/** What the share dialog shares: a title, a text and the link they go with. */
public class ShareEntity implements Serializable {
    public final String title;
    public final String text;
    public final String url;

    /**
     * Serializable, so an entity can be put into a Bundle or an Intent.
     */
    public ShareEntity(String title, String text, String url) {
        this.title = title;
        this.text = text;
        this.url = url;
    }
}
