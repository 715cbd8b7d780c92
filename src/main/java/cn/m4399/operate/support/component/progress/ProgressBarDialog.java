/*
 * A dialog that shows a progress bar, with its max and progress set through the bar that initData
 * finds in the layout.
 */
package cn.m4399.operate.support.component.progress;

import android.app.Activity;
import android.widget.ProgressBar;

import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.support.app.ActionButtonDialog;

/**
 * A dialog with a horizontal progress bar ({@code m4399_id_progress_bar} in the builder's layout)
 * under its title.
 */
public class ProgressBarDialog extends ActionButtonDialog {
    private ProgressBar progressBar;

    public ProgressBarDialog(Activity activity, BaseDialogBuilder builder) {
        super(activity, builder);
    }

    @Override
    protected void initData() {
        // setMax, getMax and setProgress all use this field, so they work only after initData has
        // run.
        progressBar = (ProgressBar) findViewById(ResUtils2.id("m4399_id_progress_bar"));
    }

    public void setMax(int max) {
        progressBar.setMax(max);
    }

    public int getMax() {
        return progressBar.getMax();
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }
}
