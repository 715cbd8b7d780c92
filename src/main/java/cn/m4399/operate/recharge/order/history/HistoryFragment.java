/*
 * Lists the player's orders as paid or processing and lets the player re-check them, hiding the
 * refresh icon for about five seconds after each check. While the page's views exist the abnormal
 * order queue is empty, and when they are destroyed the current history's orders are put back into
 * the queues. Each resume and each tap on the refresh icon runs refresh, which starts the
 * countdown, asks the order history to re-check its orders flagged 2 and fills the list when the
 * callback reports.
 */
package cn.m4399.operate.recharge.order.history;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.Stats;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.app.ProgressDialog;

public class HistoryFragment extends AbsFullScreenFragment {

    /**
     * Created in initViews; refresh uses it, so initViews has to run before the first onResume.
     */
    RefreshCountdown countdown;

    @Override
    protected int getLayoutId() {
        return ResUtils2.R("m4399_ope_pay_history_fragment");
    }

    @Override
    public void onResume() {
        super.onResume();

        refresh();
    }

    @Override
    protected void initViews() {
        // Initialize navigation bar.
        new NavigationBar(rootView)
                .setTitle(ResUtils2.stringRes("m4399_ope_pay_history_title"))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                })
                .addTools(
                        ResUtils2.R("m4399_ope_pay_history_fragment_tools"),
                        new NavigationBar.ToolSpec(ResUtils2.viewId("m4399_ope_pay_history_refresh_iv"), new View.OnClickListener() {
                            @Override
                                    public void onClick(View v) {
                                refresh();
                            }
                        })
                );

        // Clear the queue of abnormal orders.
        OrderQueue.clearQueues();

        // Init countdown timer and progress spinner for refreshing.
        countdown = new RefreshCountdown();

        Stats.report(103);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Put the orders back into the queues.
        OrderQueue.enqueueOrders();
    }

    private void refresh() {
        final ProgressDialog progress = ProgressDialog.showProgress(getActivity(), ResUtils2.stringRes("m4399_ope_pay_history_refresh_process"));

        // Hides the icon and shows the countdown text, so the icon cannot be tapped again until
        // the countdown ends.
        countdown.setRefreshing(false);
        final OrderInquirer current = PayManager.getInstance().getOrderHistory();

        setVisible(ResUtils2.viewId("m4399_ope_pay_history_record_list"), false);
        // With no history there is nothing to show, so the whole host activity is closed rather
        // than leaving an empty page.
        if (null == current) {
            // Close the history page if there's no history order.
            progress.dismiss();
            finishActivity2();
            return;
        }

        current.startAbnormalCheck(new OrderInquirer.InquiryCallback() {
            @Override
            public void onInquired(int count) {
                progress.dismiss();
                // The answer can come after the player has left the page; then the views are gone
                // and nothing is drawn.
                if (getActivity() == null || getView() == null) {
                    return;
                }
                // Reads every stored order through getOrders, not only the re-checked ones.
                showOrders(current.getOrders());
            }
        });
    }

    /** Lists the orders, each with its number and whether it is paid. */
    private void showOrders(OrderRecord[] orders) {
        ArrayAdapter<String> rows = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        for (OrderRecord order : orders) {
            // Status 0 is shown as paid and any other value as processing; the order number and
            // that label fill the row's format string.
            rows.add(ResUtils2.getString(ResUtils2.stringId("m4399_ope_pay_history_order"), order.orderNo,
                    ResUtils2.getString(order.status == 0 ? "m4399_ope_pay_history_paid" : "m4399_ope_pay_history_processing")));
        }
        ((ListView) findView(ResUtils2.viewId("m4399_ope_pay_history_record_list"))).setAdapter(rows);
        setVisible(ResUtils2.viewId("m4399_ope_pay_history_record_list"), true);
    }

    private class RefreshCountdown {
        // The time in seconds before available for the next refresh.
        private int remainSeconds = 0;
        /**
         * Bound to the looper of the thread that creates the countdown; each what-0 message shows
         * one second of the countdown and schedules the next.
         */
        private final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what != 0) {
                    return false;
                }

                // Trace from remainSeconds 5: the first message is sent at once, the text shows 5,
                // 4, 3, 2 and 1 one second apart, then the next message finds 0 and brings the
                // icon back.
                if (remainSeconds <= 0) {
                    setRefreshing(true);
                } else {
                    refreshText.setText(ResUtils2.format(
                            ResUtils2.stringRes("m4399_ope_pay_history_refresh_remain_time"),
                            remainSeconds
                    ));
                    remainSeconds -= 1;
                    // Count down per second。
                    handler.sendEmptyMessageDelayed(0, 1000);
                }

                return false;
            }
        });

        private final TextView refreshText = (TextView) findView(ResUtils2.viewId("m4399_ope_pay_history_refresh_tv"));
        private final ImageView refreshIcon = (ImageView) findView(ResUtils2.viewId("m4399_ope_pay_history_refresh_iv"));

        /**
         * Switch between the refresh icon and the countdown text. When not
         * refreshable, counts down before the next refresh is allowed.
         *
         * @param refreshing When true, show the refresh icon, otherwise
         *                   start the countdown.
         */
        void setRefreshing(boolean refreshing) {
            refreshText.setEnabled(refreshing);

            if (refreshing) {
                refreshIcon.setVisibility(View.VISIBLE);
                refreshText.setVisibility(View.GONE);
                remainSeconds = 0;
            } else {
                refreshText.setVisibility(View.VISIBLE);
                refreshIcon.setVisibility(View.GONE);
                remainSeconds = 5;
                handler.sendEmptyMessage(0);
            }
        }
    }
}
