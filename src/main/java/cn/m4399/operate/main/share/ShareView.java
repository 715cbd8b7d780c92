package cn.m4399.operate.main.share;

/**
 * View side of the share screen, used by SharePresenter.
 */
interface ShareView {
}
