/*
 * Lists draft videos through the shared grid logic of VideoListFragment, supplying the draft item
 * holder, draft layouts, item type 1 and the controller's draft array. initViews builds a
 * navigation bar with an edit tool and a return action. It then enables or disables the edit tool
 * from the number of drafts loaded and recounts the saved drafts.
 */
package cn.m4399.operate.video.record.videolist;

import android.os.Build;
import android.view.View;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.video.record.container.RecordContainer;

import videoshare.VideoModel;

/**
 * Fragment for draft videos.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class DraftsFragment extends VideoListFragment {
    /**
     * Holder type handed to the adapter as the draft item class; it adds nothing to VideoItemBase.
     */
    private static class DraftItemBase extends VideoItemBase {
    }

    @Override
    public Class getItemClass() {
        return DraftItemBase.class;
    }

    @Override
    public int getItemLayout() {
        return ResUtils2.getLayoutRes("m4399_record_list_drafts_item");
    }

    @Override
    public int getItemType() {
        // refreshVideos compares each video's current type with this value and drops from this
        // list a video whose type is no longer 1.
        return 1;
    }

    @Override
    public VideoModel[] getVideos() {
        return RecordContainer.getInstance().recordController.getDrafts();
    }

    @Override
    protected int getLayoutId() {
        return ResUtils2.getLayoutRes("m4399_record_list_drafts_fragment");
    }

    @Override
    protected void initViews() {
        // super.initViews must run first, because it fills videos and builds the grid that
        // setEditMode and updateEditButton read.
        super.initViews();
        new NavigationBar(rootView)
                .setTitle(ResUtils2.getString("m4399_record_my_video_drafts"))
                .addTools(
                        ResUtils2.getLayoutRes("m4399_record_list_nav_right_multiple_text")

                        , new NavigationBar.ToolSpec(ResUtils2.getIdRes("m4399_record_id_nav_tv_edit"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passing true unchecks the visible item boxes when the call turns edit
                        // mode on.
                        setEditMode(true);
                    }
                }))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                })
        ;
        // With zero drafts loaded, updateEditButton makes the edit tool unclickable and grey.
        updateEditButton(videos.size(), ResUtils2.getIdRes("m4399_record_id_nav_tv_edit"));
        refreshSavedCount();
    }
}
