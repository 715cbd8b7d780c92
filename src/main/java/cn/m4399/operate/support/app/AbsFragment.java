/*
 * Base page fragment. Its onCreateView checks isReady, inflates getLayoutId into rootView and then
 * calls initViews. The view helpers look views up in rootView and quietly skip ids that are not
 * found. It works with AbsActivity: showFragment casts the host to AbsActivity, and that host
 * calls interceptBackPress and onHostFinishing. getTitle reads a title from the arguments and
 * falls back to getDefaultTitle.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.ResUtils2;

/**
 * Abstract Operate fragment, base class of most operate pages, used as a entry-fragment of
 * {@link AbsActivity}.
 */
public abstract class AbsFragment extends DialogFragment {
    /**
     * Set in onCreateView just before initViews; findView and the other helpers dereference it, so
     * they can only be used from initViews onward.
     */
    protected View rootView;

    protected final View findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Marks the view clickable and focusable as well as attaching the listener.
     */
    protected final void setClickListener(int viewId, View.OnClickListener listener) {
        View view = rootView.findViewById(viewId);
        if (view != null) {
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(listener);
        }
    }

    protected final void setText(int viewId, CharSequence text) {
        TextView target = rootView.findViewById(viewId);
        if (target != null) {
            target.setText(text);
        }
    }

    /**
     * GONE removes the view from layout, while setInvisible below uses INVISIBLE, which keeps the
     * view's space.
     */
    protected final void setVisible(int viewId, boolean v) {
        View target = findView(viewId);
        if (target != null) {
            target.setVisibility(v ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The host must be an AbsActivity because of the cast. A null host or a null fragment only
     * logs a warning.
     */
    protected final void showFragment(Fragment fragment, boolean supportBackPressed) {
        AbsActivity activity = (AbsActivity) getActivity();
        if (activity != null && fragment != null) {
            activity.showFragment(fragment, supportBackPressed);
        } else {
            Logger2.warn("WARNING: Activity or fragment is null? ");
        }
    }

    protected final void finishActivity2() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public void setOrientation(int orientation) {
        Activity activity = getActivity();
        if (AppUtils.isActivityAlive(activity)) {
            activity.setRequestedOrientation(orientation);
        }
    }

    protected final void setInvisible(int viewId, boolean v) {
        View target = findView(viewId);
        if (target != null) {
            target.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Return true to consume a back press. AbsActivity asks only visible fragments.
     */
    public boolean interceptBackPress() {
        return false;
    }

    /**
     * Called by AbsActivity.finish on the visible fragment, or on the only one.
     */
    public void onHostFinishing() {
        // Do nothing as default.
    }

    /**
     * An Integer argument is treated as a string resource id and a String as literal text. For
     * example, "Help" returns "Help", while resource id 0 or an empty string falls through to
     * getDefaultTitle().
     */
    protected final String getTitle() {
        Bundle b = getArguments();
        if (b != null) {
            Object res = b.get("AbsFragment.KEY_FRAGMENT_TITLE");
            if (res instanceof Integer && ((int) res) != 0) {
                return getString((int) res);
            } else if (res instanceof String && !TextUtils.isEmpty((String) res)) {
                return (String) res;
            }
        }

        return getDefaultTitle();
    }

    protected String getDefaultTitle() {
        return "";
    }

    /**
     * Subclasses return false to abort. onCreateView then shows a toast and finishes the host.
     */
    protected boolean isReady() {
        return true;
    }

    /**
     * Returns the attached Activity, throws if not attached.
     */
    public final Activity getHostActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new RuntimeException("no attached to an Activity");
        }
        return activity;
    }

    protected void goBack() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When not ready, the host is finished and the superclass's default view is returned,
        // without inflating the layout or calling initViews.
        if (!isReady()) {
            Toast.makeText(getActivity(), ResUtils2.text(ResUtils2.string("m4399_error_broken_state")), Toast.LENGTH_SHORT).show();
            finishActivity2();
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        int layout = getLayoutId();
        // A layout id of 0 yields no view; rootView stays unset and initViews is not called.
        if (layout == 0) {
            return null;
        }

        // Inflated without a parent. A clickable root consumes touches on its empty areas instead
        // of letting them pass through.
        rootView = inflater.inflate(layout, null, false);
        rootView.setClickable(true);
        initViews();
        return rootView;
    }
}
