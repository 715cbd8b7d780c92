/*
 * Shows an HTML page full screen, applying immersive status bar handling after the view is created
 * and again whenever the orientation changes, but only while shouldApplyFullScreen returns true.
 * It also offers applyTranslucentBackground, which works on API level 26 alone. That method clears
 * the window and decor backgrounds, then uses reflection on hidden Activity methods to turn the
 * activity translucent.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.ActivityOptions;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.support.app.HtmlFragment;

import java.lang.reflect.Method;

public class HtmlFullScreenFragment extends HtmlFragment {

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        if (shouldApplyFullScreen()) {
            StatusBarHelper.enterImmersive(getActivity());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (shouldApplyFullScreen()) {
            StatusBarHelper.applyToActivity(getActivity());
        }
    }

    protected void applyTranslucentBackground(Activity activity) {
        // Returns at once on every other API level, so callers need no version check of their own.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }
        try {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            //移除 DecorView 的背景
            activity.getWindow().getDecorView().setBackground(null);

            // getActivityOptions is not public, so reflection fetches the options that
            // convertToTranslucent expects as its second argument.
            final Method method = Activity.class.getDeclaredMethod("getActivityOptions");
            method.setAccessible(true);
            final Object options = method.invoke(activity);
            final Class[] classes = Activity.class.getDeclaredClasses();
            Class convertClz = null;
            // TranslucentConversionListener
            for (Class clz : classes) {
                // Keeps the last matching nested class; if none matches, convertClz stays null,
                // the method lookup below fails and the catch handles it.
                if (clz.getSimpleName().contains("TranslucentConversionListener")) {
                    convertClz = clz;
                }
            }

            // 通过反射将 Activity 转为半透明
            final Method convertMethod =
                    Activity.class.getDeclaredMethod("convertToTranslucent", convertClz, ActivityOptions.class);
            convertMethod.setAccessible(true);
            // The listener argument is null, so no conversion callback is delivered.
            convertMethod.invoke(activity, null, options);
        } catch (Throwable e) {
            // Any reflection failure is only printed and the method returns normally.
            e.printStackTrace();
        }
    }

    /**
     * Decides whether the fullscreen mode should be applied to the window.
     *
     * @return <code>true</code> by default.
     */
    protected boolean shouldApplyFullScreen() {
        // Subclasses return false to skip both immersive calls above.
        return true;
    }
}
