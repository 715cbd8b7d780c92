/*
 * Runs the complaint page full screen and closes it when the page reports a committed complaint or
 * when the user leaves through the navigation bar. A ComplaintsJSHandler exposed to the page calls
 * finishActivity2 on commit. On the navigation bar, return goes through interceptBackPress, the
 * service tool calls goBack, and the to-game tool finishes the whole activity through
 * closeFeedback.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ActivityHelper;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.support.app.NavigationBar;

/**
 * 投诉界面, html界面fragment, 处理生命周期
 */
public class FeedbackFragment extends HtmlFullScreenFragment {

    private void closeFeedback() {
        Activity activity = getActivity();
        // Does nothing if isActivityAlive reports false, so finish is never called on a missing
        // activity.
        if (!AppUtils.isActivityAlive(activity)) return;

        // Same exit sequence as the close case in CustomerServiceJs: prepareExit, then finish.
        ActivityHelper.prepareExit(activity);
        activity.finish();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        ComplaintsJSHandler handler = new ComplaintsJSHandler();
        // Exposed to page script as window.CommitComplaintsSuccess.
        webView.addJsInterface(handler, "CommitComplaintsSuccess");
        handler.setListener(new ComplaintsJSHandler.CommitListener() {
            @Override
            public void onCommit() {
                finishActivity2();
            }
        });

        // Expects the layout to have a navigation bar; unlike CustomerServiceFragment54 there is
        // no null check here.
        NavigationBar navBar = new NavigationBar(findView(ResUtils2.getId("m4399_navigation_bar")));
        navBar.setReturnListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                interceptBackPress();
            }
        }).setTitle(getTitle())
                .addTools(ResUtils2.getLayout("m4399_ope_extension_nav_tools_iv_text"),
                        new NavigationBar.ToolSpec(ResUtils2.getId("m4399_ope_id_iv_service"), new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                goBack();
                            }
                        }),
                        new NavigationBar.ToolSpec(ResUtils2.getId("m4399_ope_id_tv_to_game"), new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                closeFeedback();
                            }
                        }));
    }
}
