/*
 * Hosts one entry fragment that it builds by reflection from extras written by the nested
 * ActivityLauncher. The launcher puts a theme id, the entry fragment's class name and a
 * pass-through Bundle into the Intent. onCreate reads these back, creates the fragment, gives it
 * the Bundle as its arguments, applies the theme and layout, and places the fragment into the
 * fragment container. If there is no app context, no entry name, or the fragment cannot be built,
 * the activity exits through exitOnBrokenState. After that, showFragment swaps pages in the same
 * container, while onBackPressed and finish let a visible AbsFragment consume back presses or
 * learn that the host is closing.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.DialogWindowUtils;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.ReflectUtils;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.ToastUtils;

import java.util.List;

public abstract class AbsActivity extends FragmentActivity {
    /**
     * Intent extra keys written by ActivityLauncher and read back by readIntentArgs; both sides
     * must use the same strings.
     */
    private final static String KEY_ACTIVITY_THEME = "AbsActivity.KEY_ACTIVITY_THEME";
    private final static String KEY_ACTIVITY_LAYOUT = "AbsActivity.KEY_ACTIVITY_LAYOUT";
    private final static String KEY_ENTRY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";
    public final static String KEY_PASSTHROUGH_ARGS = "AbsActivity.KEY_PASSTHROUGH_ARGS";

    /**
     * Filled by readIntentArgs at the start of onCreate; every later step of onCreate reads them.
     */
    private int layoutId;
    private int themeId;
    private String entryFragment;
    private Bundle passthroughArgs;

    /**
     * Using an effective {@link Activity} as navigator, providing a safe way to show Activity.
     */
    public static ActivityLauncher newLauncher(Activity parent, Class<?> clazz) {
        return new ActivityLauncher(parent, clazz);
    }

    /**
     * Returns false at once when AppContext has no context, before any resource lookup. Missing
     * layout or theme extras fall back to the default support layout and
     * AppContext.defaultTheme(). The result is true only when an entry fragment class name is
     * present, so a launch without setEntryFragment always ends in exitOnBrokenState.
     */
    private boolean readIntentArgs() {
        if (AppContext.context() == null) {
            return false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            layoutId = intent.getIntExtra(KEY_ACTIVITY_LAYOUT,
                    ResUtils2.layout("m4399_ope_support_activity"));
            themeId = intent.getIntExtra(KEY_ACTIVITY_THEME, AppContext.defaultTheme());
            entryFragment = intent.getStringExtra(KEY_ENTRY_FRAGMENT);
            passthroughArgs = intent.getBundleExtra(KEY_PASSTHROUGH_ARGS);
            return !TextUtils.isEmpty(entryFragment);
        }

        return false;
    }

    /**
     * Calls super.finish() directly, so the overriding finish() is skipped: there is no exit
     * animation and no onHostFinishing notice. The toast is shown only when a context exists.
     */
    protected void exitOnBrokenState() {
        if (AppContext.context() != null) {
            ToastUtils.show(ResUtils2.string("m4399_error_broken_state"));
        }
        super.finish();
    }

    /**
     * 显示下一个 Fragment，支持回退。
     *
     * @param entry        下一个 Fragment
     * @param addToHistory 是否允许回退
     */
    public final void showFragment(Fragment entry, boolean addToHistory) {
        // Every swap uses the shared enter, exit, pop-enter and pop-exit animations.
        AppContext.AnimationConfig animation = AppContext.animationConfig();
        FragmentTransaction tran = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(animation.enterAnim, animation.exitAnim, animation.popEnterAnim, animation.popExitAnim);

        // Without a back stack entry, a back press will not return to the fragment being replaced.
        if (addToHistory) {
            tran.addToBackStack(entry.getClass().getName());
        }
        // commitAllowingStateLoss lets the swap run even after the activity's state has been
        // saved.
        tran.replace(ResUtils2.id("m4399_ope_fragment_container"), entry).commitAllowingStateLoss();
    }

    @Override
    public void finish() {
        super.finish();

        // overridePendingTransition is called right after finish so that the closing transition
        // uses the pop animations.
        AppContext.AnimationConfig animation = AppContext.animationConfig();
        if (animation != null) {
            overridePendingTransition(animation.popEnterAnim, animation.popExitAnim);
        }

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Notify the visible fragment, or the only one, that its host is finishing.
        for (Fragment f : fragments) {
            // Only the first matching AbsFragment is notified. A lone fragment is notified even if
            // it is not visible.
            if (f instanceof AbsFragment && (f.isVisible() || fragments.size() == 1)) {
                ((AbsFragment) f).onHostFinishing();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first visible AbsFragment whose interceptBackPress returns true consumes the press.
        // Otherwise default handling pops the back stack or finishes.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof AbsFragment && f.isVisible() &&
                    ((AbsFragment) f).interceptBackPress()) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!readIntentArgs()) {
            exitOnBrokenState();
            return;
        }

        Logger2.debug("%s, %s", entryFragment, String.valueOf(passthroughArgs));

        // Builds the fragment from the class name stored by ActivityLauncher.setEntryFragment;
        // null means it could not be created.
        Fragment fragment = (Fragment) ReflectUtils.newInstanceByName(entryFragment, Fragment.class);
        if (fragment == null) {
            exitOnBrokenState();
            return;
        }
        // Pass arguments to fragment.
        fragment.setArguments(passthroughArgs);

        // First, switch the theme, with its configurations.
        if (themeId != 0) {
            setTheme(themeId);
        }

        if (AppContext.animationConfig().fitWindow) {
            DialogWindowUtils.fitActivityWindow(this);
        }
        // Then, showing this activity.
        setContentView(layoutId);
        // The first fragment shows without a transition and is not put on the back stack, so a
        // back press from it finishes the activity.
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(ResUtils2.id("m4399_ope_fragment_container"), fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Fluent launcher. setExtras replaces the whole Bundle, so putExtra calls made before it are
     * lost, while calls made after it write into the new Bundle.
     */
    public static final class ActivityLauncher {
        private final Intent intent;
        private final Activity activity;
        private Bundle extras;

        ActivityLauncher(Activity parent, Class<?> clazz) {
            activity = parent;
            extras = new Bundle();
            intent = new Intent(parent, clazz);
        }

        public ActivityLauncher setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public ActivityLauncher setThemeId(int id) {
            intent.putExtra(KEY_ACTIVITY_THEME, id);
            return this;
        }

        public ActivityLauncher setEntryFragment(Class<?> clazz) {
            intent.putExtra(KEY_ENTRY_FRAGMENT, clazz.getName());
            return this;
        }

        public ActivityLauncher putExtra(String key, String value) {
            extras.putString(key, value);
            return this;
        }

        /**
         * The activity starts only while the parent is alive. The extras Bundle is attached here,
         * so setExtras and putExtra may be called in any order before start.
         */
        public void start() {
            if (AppUtils.isActivityAlive(activity)) {
                intent.putExtra(KEY_PASSTHROUGH_ARGS, extras);
                ToastUtils.startActivity(activity, intent);
            }
        }
    }
}
