/*
 * Full-screen base fragment: after the parent sets up the view, it applies the status bar helper
 * to the host activity for every subclass.
 */
package cn.m4399.operate.component;

import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.support.app.AbsFragment;

public abstract class AbsFullScreenFragment extends AbsFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        StatusBarHelper.applyToActivity(getActivity());
    }
}
