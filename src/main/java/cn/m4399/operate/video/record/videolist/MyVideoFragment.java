/*
 * Lists recorded videos (item type 0) and opens DraftsFragment from a drafts tool in the
 * navigation bar. updateDraftsTab runs after every adapter data change and 800 ms after every
 * resume. It sets the drafts tool's visibility from the edit state and enables that tool only when
 * at least one draft is still held by the controller. Back, from the return button or the system,
 * restores the game's configured orientation and closes the activity.
 */
package cn.m4399.operate.video.record.videolist;

import android.database.DataSetObserver;
import android.os.Build;
import android.view.View;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.video.record.container.RecordContainer;

import videoshare.VideoModel;

/**
 * Fragment for recorded videos.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MyVideoFragment extends VideoListFragment {
    @Override
    public Class getItemClass() {
        return VideoItemBase.class;
    }

    @Override
    public int getItemLayout() {
        return ResUtils2.getLayoutRes("m4399_record_list_my_video_item");
    }

    @Override
    public int getItemType() {
        return 0;
    }

    @Override
    public VideoModel[] getVideos() {
        return RecordContainer.getInstance().recordController.getMyVideos();
    }

    public void updateDraftsTab() {
        // Under edit mode, don't show drafts.
        setInvisible(ResUtils2.getIdRes("m4399_record_id_nav_tv_drafts"), !editing || videos.size() == 0);
        boolean containsDraft = false;
        // Stops at the first draft the controller still contains, since one is enough to enable
        // the tool.
        for (VideoModel video : getContainer().recordController
                .getDrafts()) {
            if (getContainer().recordController.contains(video)) {
                containsDraft = true;
                break;
            }
        }
        // updateEditButton only checks for zero, so 1 or 0 toggles clickability, colour and
        // background; the text is left alone because this target is not the edit tool.
        updateEditButton(containsDraft ? 1 : 0,
                ResUtils2.getIdRes("m4399_record_id_nav_tv_drafts"));
    }

    @Override
    protected int getLayoutId() {
        return ResUtils2.getLayoutRes("m4399_record_list_my_video_fragment");
    }

    @Override
    protected void initViews() {
        super.initViews();
        new NavigationBar(rootView)
                .setTitle(ResUtils2.getString("m4399_record_menu_my_video"))
                .addTools(
                        ResUtils2.getLayoutRes("m4399_record_list_nav_right_multiple_text")

                        , new NavigationBar.ToolSpec(ResUtils2.getIdRes("m4399_record_id_nav_tv_edit"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        setEditMode(true);

                                        // setEditMode has just flipped editing, so this reads the
                                        // new mode.
                                        setInvisible(ResUtils2.getIdRes("m4399_record_id_nav_tv_drafts"), !editing);
                                    }
                                }),
                        new NavigationBar.ToolSpec(ResUtils2.getIdRes("m4399_record_id_nav_tv_drafts"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showFragment(new DraftsFragment(), true);
                                    }
                                }))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        interceptBackPress();
                    }
                })
        ;
        // adapter exists only after super.initViews, so the observer is registered here; each
        // notifyDataSetChanged from refreshVideos or a delete re-runs updateDraftsTab.
        adapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                super.onChanged();

                updateDraftsTab();
            }
        });
        updateEditButton(videos.size(), ResUtils2.getIdRes("m4399_record_id_nav_tv_edit"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the base class posts its refresh with the same 800 ms delay, that post is made
        // first in super.onResume, so this update runs after the list has been re-validated.
        getContainer().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateDraftsTab();
            }
        }, 800);
    }

    @Override
    public boolean interceptBackPress() {
        // The game's orientation is set back before the activity closes. Returning true
        // consumes the back press.
        setOrientation(DeviceInfo.getInstance().getConfig().getOrientation());

        finishActivity2();
        return true;
    }
}
