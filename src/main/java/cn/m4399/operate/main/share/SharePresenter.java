package cn.m4399.operate.main.share;

import android.content.Intent;

/**
 * Holds the share view it drives.
 */
public class SharePresenter {
    static final int REQUEST_SHARE = 0x51;
    private final ShareView owner;

    public SharePresenter(ShareView view) {
        owner = view;
    }

    /** Shows the entity's title, and hands its text and link to the apps that share text. */
    void share(ShareEntity entity) {
        owner.showTitle(entity.title);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, entity.title)
                .putExtra(Intent.EXTRA_TEXT, entity.text + " " + entity.url);
        owner.startActivityForResult(Intent.createChooser(send, entity.title), REQUEST_SHARE);
    }
}
