package cn.m4399.operate.main.share;

/**
 * Holds the share view it drives.
 */
public class SharePresenter {
    private final ShareView owner;

    public SharePresenter(ShareView view) {
        owner = view;
    }
}
