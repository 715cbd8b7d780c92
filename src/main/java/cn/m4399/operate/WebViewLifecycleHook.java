/*
 * Pauses and resumes one web view as tracked activities are paused and resumed. register hooks
 * this into the application's lifecycle callbacks, and track or untrack chooses the activities it
 * reacts to. Events from other activities, and every other lifecycle event, are ignored.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Pause and resume the web view together with the tracked activities.
 */
public class WebViewLifecycleHook implements Application.ActivityLifecycleCallbacks {

    private final Application application;
    private final Set<Object> activities;
    private final AlWebView webView;

    public WebViewLifecycleHook(Application application, AlWebView webView) {
        this.application = application;
        this.webView = webView;
        // The WeakHashMap-backed set drops an activity once it is garbage-collected, so a tracked
        // activity that is never untracked is not held here.
        this.activities = Collections.newSetFromMap(
                new WeakHashMap<Object, Boolean>());
    }

    public void register() {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void track(Activity activity) {
        activities.add(activity);
    }

    public void unregister() {
        application.unregisterActivityLifecycleCallbacks(this);
    }

    public void untrack(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activities.contains(activity)) {
            webView.resumeWebView();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activities.contains(activity)) {
            webView.pauseWebView();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
