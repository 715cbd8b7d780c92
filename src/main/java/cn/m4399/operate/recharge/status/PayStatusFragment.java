/*
 * Shows the pay result page chosen by StatusPageFactory and reloads itself when that page asks
 * through the Task interface. isReady picks the page from the pay result and the refresh argument,
 * getLayoutId uses that page's layout and initViews lets the page fill the views. execute swaps in
 * a new instance without arguments, so the reloaded page never starts another automatic inquiry.
 */
package cn.m4399.operate.recharge.status;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.Task;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.support.app.AbsActivity;

public class PayStatusFragment extends OperateFragment implements Task {
    StatusPage statusPage;
    private boolean needRefresh = false;

    @Override
    public void execute() {
        FragmentActivity activity = (AbsActivity) getActivity();
        if (null == activity) {
            return;
        }

        // commitAllowingStateLoss lets the swap go through even if the activity has already saved
        // its state.
        activity.getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(ResUtils2.viewId("m4399_ope_fragment_container"), new PayStatusFragment())
                .commitAllowingStateLoss();
    }

    @Override
    protected int getLayoutId() {
        // statusPage is set in isReady, so isReady has to run first.
        return statusPage.pageType;
    }

    @Override
    protected boolean isReady() {
        PayManager sdk = PayManager.getInstance();
        // When clearCache returns true no page is built and the fragment reports not ready.
        if (sdk.clearCache()) {
            return false;
        }

        // Parse arguments and generate page.
        Bundle bundle = getArguments();
        if (null != bundle) {
            needRefresh = bundle.getBoolean("PayStatusFragment.KEY_NEED_REFRESH", false);
        } else {
            needRefresh = false;
        }

        statusPage = StatusPageFactory.create(needRefresh);
        return super.isReady();
    }

    @Override
    protected void initViews() {
        statusPage.renderInto((AbsActivity) getActivity(), rootView, this);
    }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup v, Bundle s) {
        // Reuse the cached view if there is one.
        return null == rootView ? super.onCreateView(i, v, s) : rootView;
    }

    @Override
    public void onResume() {
        // Only a page opened with the refresh flag and showing the inquiring page re-queries on
        // resume; InquiringPage ignores the call while a query is running.
        super.onResume();

        // Re-query the pending pay result.
        if (needRefresh && statusPage instanceof StatusPageFactory.InquiringPage) {
            ((StatusPageFactory.InquiringPage) statusPage).startInquiry(getActivity(), this);
        }
    }

    @Override
    public void onHostFinishing() {
        PayManager.getInstance().verifyPayState();
    }

    @Override
    public boolean interceptBackPress() {
        finishActivity2();
        return true;
    }
}
