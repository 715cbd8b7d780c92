package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.video.edit.ui.VideoEditFragment;

/**
 * Opens the trim editor on a recorded video, whose publish step shares it: the editor reads the
 * video from "input" and writes its cut to "output".
 */
public abstract class ShareHelper {
    public static void share(Activity activity, String recorded, String clip) {
        // OperateActivity opens with VideoEditFragment. The extras' keys must match what the
        // editor reads.
        AbsActivity.newLauncher(activity, OperateActivity.class)
                .setEntryFragment(VideoEditFragment.class)
                .putExtra("input", recorded)
                .putExtra("output", clip)
                .start();
    }
}
