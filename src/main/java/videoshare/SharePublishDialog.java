/*
 * Shows a dialog that previews a recorded MP4 and offers three share channels in a grid: the game
 * center, plus two apps matched by the labels m4399_ope_share_qq and m4399_record_publish_wechat.
 * showShareDialog stores the path in a static field and looks up its stored row. It also wraps the
 * caller's callback, so a successful share resets that row's type to 0 and refreshes its
 * createdAt. initData builds the thumbnail and the grid. A tap checks the network and whether the
 * app is installed; launchApp then makes sure a row exists, generating one in the background if
 * needed, before the file is sent through an ACTION_SEND intent.
 */
package videoshare;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cn.m4399.operate.AndroidVersion;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.Stats;
import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.ActivityLauncher2;
import cn.m4399.operate.AppUtils2;
import cn.m4399.operate.GameBoxService;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.SupportDialogHelper;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.support.app.ActionButtonDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.result.ApiResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SharePublishDialog extends BaseDialog {
    /**
     * Receives CANCELLED from the close button and SUCCESS just before a share intent is sent;
     * showShareDialog passes in a wrapper around the caller's own callback.
     */
    private final Callback listener;
    /**
     * The stored row for videoPath, or null when the file had no row when the dialog opened;
     * launchApp fills it in once a background insert has landed, and the share itself needs it
     * non-null.
     */
    private VideoModel video;
    /**
     * Static, so it holds the path from the most recent showShareDialog call; the wrapped
     * callback, initData and launchApp all read it.
     */
    private static String videoPath;
    /**
     * Set once a background thumbnail job has been started for a file without a row, so repeated
     * taps don't queue more jobs and the delayed task knows it should re-query.
     */
    private boolean loading;

    SharePublishDialog(Activity activity, VideoModel video, Callback listener) {
        super(
                activity,
                new BaseDialog.BaseDialogBuilder()
                        .setWidthRes(ResUtils2.dimen("m4399_ope_dialog_width_304"))
                        .setThemeRes(ResUtils2.style("m4399.Theme.Dialog.Base"))
                        .setLayoutRes(ResUtils2.layout("m4399_record_publish_dialog")));

        this.video = video;
        this.listener = listener;

        // initData and shareVideoToApp reach resources and the FileProvider context through
        // getOwnerActivity, so it has to be set here.
        setOwnerActivity(activity);
    }

    private static RecordContainer getRecordManager() {
        return RecordContainer.getInstance();
    }

    public static void showShareDialog(
            final Activity activity, String mp4, final Callback onShare) {
        videoPath = mp4;
        final VideoModel existing = getRecordManager().recordController.findByPath(mp4);
        final boolean isNew = existing == null;

        new SharePublishDialog(
                activity,
                existing,
                new Callback() {
                    @Override
                    public void onResult(ApiResult data) {
                        onShare.onResult(data);

                        // isNew is tested first, so existing is only read when a row was found.
                        // For example, a row of type 1 becomes type 0 with a fresh createdAt,
                        // while a row already of type 0 is left alone unless the file had no row
                        // when the dialog opened.
                        if (data.isSuccess() && (isNew || existing.type == 1)) {
                            getRecordManager().recordController.touchByPath(videoPath);
                        }
                    }
                })
                .show();
        Stats.onEvent(65);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
        setClickListenerById(
                ResUtils2.id("m4399_ope_share_iv_close"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The close button reports CANCELLED; no row is touched, because the
                        // wrapper only acts on success.
                        listener.onResult(ApiResult.CANCELLED);
                        dismiss();
                    }
                });
        GridView gvChannels = findViewById(ResUtils2.id("m4399_ope_share_gv_channel"));
        ImageView ivThumbnail = findViewById(ResUtils2.id("m4399_ope_share_iv_pic"));

        RoundedBitmapDrawable thumbnail;
        // Without a stored row there is no thumbnail file, so a frame is taken straight from the
        // video; getFrameAtTime counts in microseconds, so 500 is half a millisecond in.
        if (video == null) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(videoPath);

                Bitmap bitmap = mmr.getFrameAtTime(500, MediaMetadataRetriever.OPTION_CLOSEST);
                thumbnail =
                        RoundedBitmapDrawableFactory.create(
                                getOwnerActivity().getResources(), bitmap);
            } catch (Exception e) {
                // Any failure here, such as a missing or unreadable file, leaves the thumbnail
                // null instead of closing the dialog.
                e.printStackTrace();
                thumbnail = null;
            } finally {
                try {
                    // release runs on both paths so the native retriever is always freed.
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The stored thumbnail is a JPEG file path, empty when none was written, and this
            // factory overload decodes the image from that path.
            thumbnail =
                    RoundedBitmapDrawableFactory.create(
                            getOwnerActivity().getResources(), video.thumbnail);
        }
        // thumbnail is null after a failed frame grab, so the radius is set only on a real
        // drawable; 12 dp is converted to pixels for the current screen.
        if (thumbnail != null) {
            thumbnail.setCornerRadius(ResUtils2.dip2px(12.0F));
        }
        ivThumbnail.setImageDrawable(thumbnail);

        setupShareGrid(getOwnerActivity(), gvChannels);
    }

    private void openGameCenter(final Activity activity) {
        // Game center versions from 6.7.0 up are reached through GameBoxService, which hands back
        // the component to share to; older versions are only launched.
        if (ActionLauncher.compareVersion(AppUtils2.getGameBoxVersionName(), "6.7.0") >= 0) {
            GameBoxService.connect(
                    new Callback() {
                        @Override
                        public void onResult(ApiResult data) {
                            if (data.isSuccess()) {
                                // With a row, the file is shared directly to the returned
                                // component; without one, launchApp first ensures a row exists and
                                // then calls back into this method.
                                if (video != null) {
                                    Math.round(video.duration / 1000.0f);
                                    ComponentName publish = (ComponentName) data.getData();
                                    shareVideoToApp(publish.getPackageName(), publish.getClassName());
                                } else {
                                    launchApp(activity, "com.m4399.gamecenter", "");
                                }
                            }
                        }
                    });
        } else {
            // Older versions cannot take the file, so the game center is only opened, with
            // m4399_ope_game_box_from_publish as its external trace.
            new ActivityLauncher2()
                    .externalTrace(ResUtils2.string("m4399_ope_game_box_from_publish"))
                    .launch(activity);
        }
    }

    private void setupShareGrid(final Activity activity, GridView gvChannels) {
        List<ShareDialogBase.ShareChannel> channels = new ArrayList<>();

        channels.add(
                new ShareDialogBase.ShareChannel(
                        ResUtils2.getString(ResUtils2.string("m4399_ope_share_game_store")),
                        ResUtils2.drawable("m4399_ope_share_gamebox_icon")));
        channels.add(
                new ShareDialogBase.ShareChannel(
                        ResUtils2.getString(ResUtils2.string("m4399_ope_share_qq")),
                        ResUtils2.drawable("m4399_ope_share_qq_icon")));
        channels.add(
                new ShareDialogBase.ShareChannel(
                        ResUtils2.getString(ResUtils2.string("m4399_record_publish_wechat")),
                        ResUtils2.drawable("m4399_ope_share_weixin")));

        // One column per channel, so the three channels sit in a single row.
        gvChannels.setNumColumns(channels.size());
        gvChannels.setAdapter(
                new CheckableListAdapter(
                        gvChannels, channels, ShareDialogBase.class, ResUtils2.layout("m4399_ope_share_channel_item")));
        gvChannels.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String toast = "";
                        // Without a connection nothing is launched; only the no-connection toast
                        // is shown.
                        if (AppUtils.isNetworkAvailable()) {
                            // Channels are told apart by comparing the tapped label with the same
                            // string resources used to build them, so those labels must stay
                            // distinct.
                            ShareDialogBase.ShareChannel item =
                                    (ShareDialogBase.ShareChannel) parent.getAdapter().getItem(position);

                            // Game Center
                            if (item.label.equals(
                                    ResUtils2.getString(ResUtils2.string("m4399_ope_share_game_store")))) {
                                // If the game center is installed, openGameCenter takes over; if
                                // not, a confirm dialog is shown. Either way the return keeps the
                                // game center out of the shared launch code below.
                                if (AppUtils.isGameCenterInstalled()) {
                                    openGameCenter(activity);
                                } else {
                                    new SupportDialogHelper()
                                            .showConfirmDialog(
                                                    activity,
                                                    false,
                                                    ResUtils2.string("m4399_ope_game_box_from_publish"));
                                }
                                return;
                            }

                            // Both names stay empty when the chosen app is missing; the empty
                            // package name below then picks the toast instead of a launch.
                            String className = "";
                            String packageName = "";

                            if (item.label.equals(ResUtils2.getString(ResUtils2.string("m4399_ope_share_qq")))) {
                                if (AppUtils.isQqInstalled()) {
                                    packageName = "com.tencent.mobileqq";
                                    className = "com.tencent.mobileqq.activity.JumpActivity";
                                } else {
                                    toast = "m4399_ope_share_install_qq_worn";
                                }
                            } else if (item.label.equals(
                                    ResUtils2.getString(ResUtils2.string("m4399_record_publish_wechat")))) {
                                if (AppUtils.isWeChatInstalled()) {
                                    packageName = "com.tencent.mm";
                                    className = "com.tencent.mm.ui.tools.ShareImgUI";
                                } else {
                                    toast = "m4399_ope_share_install_wechat_worn";
                                }
                            } else {
                                // A label that matches no known channel does nothing.
                                return;
                            }

                            // Example: tapping the second channel while its app is absent leaves
                            // packageName empty and toast set to m4399_ope_share_install_qq_worn,
                            // which is then shown.
                            if (packageName.isEmpty()) {
                                ToastUtils.show(ResUtils2.string(toast));
                            } else {
                                launchApp(activity, packageName, className);
                            }
                        } else {
                            toast = "m4399_network_error_no_connection";
                            ToastUtils.show(ResUtils2.string(toast));
                        }
                    }
                });
    }

    private void launchApp(final Activity activity, final String packageName, final String className) {
        // Only the first tap on a file without a row starts a background job; that job writes the
        // thumbnail and inserts a row of type 0 for videoPath.
        if (video == null && !loading) {
            loading = true;
            getRecordManager().recordController.generateThumbnail(videoPath, 0);
        }
        // The check runs 500 ms later on the record container, which gives the background job time
        // to insert the row.
        getRecordManager()
                .postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The row is re-queried only once a job has been started; a row
                                // found when the dialog opened is kept as it is.
                                if (loading) {
                                    video = getRecordManager().recordController.findByPath(videoPath);
                                }

                                // If the row is still missing after 500 ms, the tap ends silently;
                                // loading stays true, so a later tap re-queries without starting
                                // another job.
                                if (video == null) {
                                    return;
                                }

                                // The game center route goes back through openGameCenter, which
                                // now sees a row and asks GameBoxService for the component.
                                if (packageName.equals("com.m4399.gamecenter")) {
                                    openGameCenter(activity);
                                } else {
                                    shareVideoToApp(packageName, className);
                                }
                            }
                        },
                        500);
    }

    private void shareVideoToApp(String packageName, String className) {
        // SUCCESS is reported before the intent is built, so the showShareDialog wrapper updates
        // the row even if the launch below throws.
        listener.onResult(ApiResult.SUCCESS);

        Uri uri = Uri.fromFile(new File(video.mp4Path));
        if (AndroidVersion.sdkInt >= Build.VERSION_CODES.N) {
            String provider =
                    getOwnerActivity().getApplicationInfo().packageName
                            + "."
                            + AppContext.getInstance().providerTag
                            + ".FileProvider";
            uri = FileProvider.getUriForFile(getOwnerActivity(), provider, new File(video.mp4Path));
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("video/*");
        // An explicit component sends the video straight to the chosen app with no chooser; for
        // the game center it is the component GameBoxService returned.
        intent.setComponent(new ComponentName(packageName, className));

        // Started from the activity held by ProviderRegistry, not from the dialog's owner
        // activity.
        ProviderRegistry.getInstance().getActivity().startActivity(intent);

        // Records event 105 when the target is the package set for the second channel, and 106 for
        // any other target, including the game center.
        Stats.onEvent(packageName.equals("com.tencent.mobileqq") ? 105 : 106);
    }
}
