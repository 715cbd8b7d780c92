/*
 * What SharePresenter needs from its view: showing a title and starting an activity for a result.
 */
package cn.m4399.operate.main.share;

import android.content.Intent;

interface ShareView {
    void showTitle(String title);

    void startActivityForResult(Intent intent, int requestCode);
}
