/*
 * A single shared controller for the floating record suspension and its tip bubble. The first show
 * on a live activity builds both, attaches the window, and registers for provider notifications;
 * later shows restart rotation or reset the window. Window callbacks come back through
 * SuspensionListener: touches hide the bubble, and tapped action codes drive RecordContainer.
 * dismissSuspension detaches the window, hides the bubble, unregisters, and nulls the window so
 * the next show starts fresh. A notification carrying a UserModel stops the suspended state.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.display.UserDialogObserver;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.ScreenHelper;
import cn.m4399.operate.ShareHelper;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.ActionButtonDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.video.record.container.RecordContainer;

import java.util.Observable;
import java.util.Observer;

/**
 * Top-level controller for suspension view
 * <br><br>
 * <b>Usage:</b>
 * <li>
 * {@link SuspensionManager#show} initialize a suspension view
 * </li>
 * <li>
 * {@link SuspensionManager#isShowing} return true if a suspension is showing,
 * otherwise false
 * </li>
 * <li>
 * {@link SuspensionManager#finishRecord} end ths recording state
 * </li>
 */
public class SuspensionManager implements SuspensionWindow.SuspensionListener, Observer {

    /**
     * Single shared controller; the suspension and tip bubble are recreated for each show cycle
     * and cleared by dismissSuspension.
     */
    private static final SuspensionManager INSTANCE = new SuspensionManager();

    /**
     * Created together with the suspension, so callers touch it only while the suspension is
     * non-null.
     */
    private TipBubble arrowTip;

    /**
     * Suspension window
     */
    private SuspensionWindow suspension;

    @Override
    public void onTouched() {
        if (suspension != null) {
            arrowTip.hide();
        }
    }

    @Override
    public void onAction(int action, String data) {
        RecordContainer container = getRecordContainer();
        Activity activity = ProviderRegistry.getInstance().getActivity();

        // The codes and data come from the ApiResult that SuspensionWindow.snapToEdge receives
        // after a tap.
        switch (action) {
            case 4:
                container.startSuspendedRecord(activity, false, false);
                break;
            // The data string is the recorded duration; it appears in the save dialog title before
            // recording stops without the flag that case 1 passes.
            case 3:
                showSaveDialog(activity, data);
                container.stopRecording(activity, false);
                break;
            case 1:
                // Recording stops only when the data is exactly "true"; the suspension is removed
                // before the login check in either case.
                if ("true".equals(data)) {
                    container.stopRecording(activity, true);
                }

                dismissSuspension();
                container.checkLoginAndProceed(activity);
                break;
            case 2:
                // The success notice appears three seconds from now, while the recorded data is
                // handed to processing right away.
                ClipSuccessDialog.showAutoDismiss(activity);
                container.processRecordedVideo(activity, data);
                break;
            case 5:
                ToastUtils.show(ResUtils2.getStringId("m4399_record_suspension_interrupt_save"));
                container.stopRecording(activity, false);
                break;
            default:
                break;

        }
    }

    private void showSaveDialog(Activity activity, String duration) {
        // The duration is wrapped in a font tag and rendered through Html.fromHtml into the title.
        String content = "<font color='#27c089'>" + duration + "</font>";
        MessageDialog dialog = new MessageDialog(activity, new BaseDialog.BaseDialogBuilder()
                .setWidthRes(ResUtils2.getDimenId("m4399_dialog_width_medium"))
                .setLayoutRes(ResUtils2.getLayoutId("m4399_record_sus_confirm_success_dialog"))
                .setTitle(Html.fromHtml(ResUtils2.getString(ResUtils2.getStringId("m4399_record_suspension_dialog_title"), content)))
                .setNegativeButtonRes(ResUtils2.getStringId("m4399_record_suspension_dialog_btn_positive"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButtonRes(ResUtils2.getStringId("m4399_record_suspension_dialog_btn_negative"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                ShareHelper.share(ProviderRegistry.getInstance().getActivity(),
                                        getRecordContainer().recordController.getRecordedPath(false),
                                        getRecordContainer().recordController.getClipPath());
                            }
                        }), ResUtils2.getStringId("m4399_record_suspension_dialog_msg_save"));
        dialog.show();
    }

    private void showSuspension(boolean suspendRecord) {
        // Keeping the screen awake and marking the record event run even when the window is
        // already attached.
        ScreenHelper.keepAwake(ProviderRegistry.getInstance().getActivity());
        ProviderRegistry.getInstance().getPayProvider().markEvent(UserDialogObserver.DialogEvent.RECORD);

        // An attached window keeps its listener and skips the tip bubble.
        if (suspension.isAttached()) {
            return;
        }
        if (suspendRecord) {
            arrowTip.showTip();
        }

        // The listener is set before attach, so touches and taps during the first snap already
        // reach this manager.
        suspension.setListener(this);

        suspension.attach();
    }

    private void dismissSuspension() {
        // The event is cleared even when no suspension exists, which is the only effect when show
        // calls this first.
        ProviderRegistry.getInstance().getPayProvider().clearEvent(UserDialogObserver.DialogEvent.RECORD);
        // Remove all actions from SuspensionWindow
        if (suspension != null) {
            suspension.setListener(null);
            suspension.detach();
            arrowTip.hide();

            // Nulling the field lets the next show build a fresh window and bubble.
            suspension = null;
            ProviderRegistry.getInstance().unregisterObserver(this);
        }
    }

    public static SuspensionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Calling once if the record state finished, suspension reset for the next time
     */
    public void finishRecord() {
        // The container is marked finished before the window goes away.
        getRecordContainer().markFinished();
        dismissSuspension();
    }

    /**
     * @param suspendRecord start immediately
     */
    public void show(boolean suspendRecord) {
        if (suspension == null) {
            Activity activity = ProviderRegistry.getInstance().getActivity();
            if (AppUtils.isActivityAlive(activity)) {
                // The suspension is null here, so this call only clears the pay provider's record
                // event before the new window is built.
                dismissSuspension();

                suspension = new SuspensionView(activity, new SuspensionView.SuspensionState(), suspendRecord).initLayout();
                arrowTip = new TipBubble(activity);
            } else {
                return;
            }
            // Runs only after a fresh suspension and bubble were built above.
            showSuspension(suspendRecord);

            ProviderRegistry.getInstance().registerObserver(this);
        } else {
            // An existing window is reused: true restarts its rotation, false resets it.
            if (suspendRecord) {
                suspension.startRotation();
            } else {
                suspension.reset();
            }
        }
    }

    public boolean isShowing() {
        return suspension != null && suspension.isAttached();
    }

    public RecordContainer getRecordContainer() {
        return RecordContainer.getInstance();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only UserModel notifications stop the suspended state; anything else is ignored.
        if (arg instanceof UserModel) {
            getRecordContainer().onSuspendStop(ProviderRegistry.getInstance().getActivity());
        }
    }

    private static class MessageDialog extends ActionButtonDialog {
        private final CharSequence message;

        public MessageDialog(Activity activity, BaseDialogBuilder dialogBuilder, int showMessage) {
            super(activity, dialogBuilder);
            // The message resource id is resolved to text once, at construction.
            message = activity.getString(showMessage);
        }

        @Override
        protected void initData() {
            TextView tipTextView = (TextView) findViewById(ResUtils2.getId("m4399_component_stub_msg_view"));
            tipTextView.setText(message);
            // The close icon dismisses the dialog, just as both action buttons do.
            setClickListenerById(ResUtils2.getId("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
