/*
 * Holds the grid, selection and delete logic shared by the two video lists; subclasses supply the
 * source array, item holder class, layout and item type. initViews keeps the videos the controller
 * still contains in videos, with a parallel checkedStates list that is read and written by
 * position. selectedCount is kept equal to the number of true states and drives the delete button
 * and select-all box. onResume re-validates the list 800 ms later through refreshVideos, and
 * deletion goes through a confirm dialog. The static thumbnail cache and decode options are shared
 * with VideoItemBase.
 */
package cn.m4399.operate.video.record.videolist;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.VideoLauncher;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.MessageDialog;
import cn.m4399.operate.video.record.container.RecordContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import videoshare.VideoModel;

/**
 * A fragment contains a list of videos. The list is shown in a
 * {@link android.widget.GridView}, each item of which contains a {@link android.widget.CheckBox},
 * an image and some text.
 * <p>
 * Two kinds videos have different view, {@link MyVideoFragment} and {@link DraftsFragment}
 * reside them respectively.
 */
abstract class VideoListFragment extends AbsFullScreenFragment {
    /**
     * Sized in KiB; loadVideos replaces it with a new cache, and onDestroy evicts it and sets it
     * to null.
     */
    static LruCache cache;
    /**
     * Set by loadVideos to sample by 4 and read by VideoItemBase when decoding thumbnails.
     */
    static BitmapFactory.Options decodeOptions;

    CheckableListAdapter adapter;
    /**
     * True from initViews until the first onResume, so the resume that follows creation schedules
     * no refresh.
     */
    private boolean justCreated;
    /**
     * The same list object is given to the adapter, so later in-place changes show after
     * notifyDataSetChanged.
     */
    List videos = new ArrayList<>();
    private List checkedStates = new ArrayList<>();
    /**
     * Kept per fragment, and loadVideos resets it. It must equal the number of true entries in
     * checkedStates.
     */
    private int selectedCount = 0;
    /**
     * Number of getVideos entries the controller still contains, recomputed by refreshSavedCount.
     */
    static int savedCount = 0;
    boolean editing;

    private GridView videoGrid;
    private TextView deleteButton;
    private CheckBox selectAllBox;

    /**
     * Styles the delete button from selectedCount and keeps the select-all box in step: checked
     * only when every video is selected, unchecked when none or only some are. With 3 videos and
     * selectedCount 3 it is checked; unchecking one gives 2 != 3, so it is cleared. setChecked
     * does not fire the box's click listener, so items are left alone.
     */
    private void updateDeleteButton() {
        if (selectedCount > 0) {
            deleteButton.setText(
                    ResUtils2.format(ResUtils2.getString("m4399_record_video_delete_count"),
                            selectedCount));
            deleteButton.setBackgroundResource(ResUtils2.getDrawableRes("m4399_ope_ripple_r4_green"));
            deleteButton.setTextColor(Color.WHITE);
        } else {
            deleteButton.setText(ResUtils2.getString("m4399_record_video_delete"));
            deleteButton.setBackgroundResource(ResUtils2.getDrawableRes("m4399_ope_shape_r4_gray"));
            deleteButton.setTextColor(Color.BLACK);
        }

        if (selectedCount > 0 && selectedCount == videos.size() && !selectAllBox.isChecked()) {
            selectAllBox.setChecked(true);
        } else if (selectedCount <= 0 || (selectedCount != videos.size()
                && selectAllBox.isChecked())) {
            selectAllBox.setChecked(false);
        }
    }

    static void initCache() {
        // maxMemory is in bytes, so this is a quarter of it in KiB: 256 MiB gives 262144 / 4 =
        // 65536 KiB.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 4;
        cache = new LruCache(cacheSize) {

            protected int sizeOfBitmap(String key, Bitmap value) {
                // Size in KiB to match the cache limit; a 320x180 ARGB_8888 bitmap is 1280 * 180 /
                // 1024 = 225 KiB.
                return value.getRowBytes() * value.getHeight() / 1024;
            }

            @Override
            protected int sizeOf(Object key, Object value) {
                return sizeOfBitmap((String) key, (Bitmap) value);
            }
        };
    }

    /**
     * Rebuilds videos and checkedStates from getVideos, keeping only videos the controller
     * contains, each unchecked, so the count starts at 0.
     */
    private void loadVideos() {
        videos = new ArrayList<>();
        checkedStates = new ArrayList<>();
        selectedCount = 0;
        for (VideoModel model : getVideos()) {
            if (getContainer().recordController.contains(model)) {
                videos.add(model);
                checkedStates.add(false);
            }
        }

        initCache();

        decodeOptions = new BitmapFactory.Options();
        // Decode bitmaps downsampled by 4.
        decodeOptions.inSampleSize = 4;

        editing = false;
    }

    public abstract Class getItemClass();

    public abstract int getItemLayout();

    RecordContainer getContainer() {
        return RecordContainer.getInstance();
    }

    public abstract int getItemType();

    public abstract VideoModel[] getVideos();

    @Override
    protected void initViews() {
        // The list is shown in portrait; interceptBackPress in MyVideoFragment sets the game's
        // orientation back.
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarHelper.enterImmersive(getActivity());
        justCreated = true;

        loadVideos();

        videoGrid = (GridView) findView(ResUtils2.getIdRes("m4399_record_video_grid_videos"));

        // Item views are recycled, so each getView restores the checkbox from checkedStates
        // instead of trusting the reused view.
        adapter = new CheckableListAdapter(videoGrid, videos, getItemClass(), getItemLayout()) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                CheckBox box = view.findViewById(ResUtils2.getIdRes("m4399_record_video_indicator"));
                box.setVisibility(editing ? View.VISIBLE : View.GONE);
                // Prevent listener trigger when updates.
                box.setOnCheckedChangeListener(null);
                // If the list grew, a
                // state is appended here so get(position) stays in range.
                if (position == checkedStates.size()) {
                    checkedStates.add(false);
                }
                box.setChecked((Boolean) checkedStates.get(position));
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // position is captured per bind; the listener is detached during the
                        // restore above, so only user or code toggles change selectedCount.
                        checkedStates.set(position, isChecked);
                        if (isChecked) {
                            selectedCount++;
                        } else {
                            selectedCount--;
                        }
                        updateDeleteButton();
                    }
                });
                return view;
            }
        };
        videoGrid.setAdapter(adapter);
        videoGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            private long lastClickTime;

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                if (editing) {
                    CheckBox indicator = view.findViewById(
                            ResUtils2.getIdRes("m4399_record_video_indicator"));
                    // Toggling fires the item's checked listener, which updates checkedStates and
                    // the count.
                    indicator.setChecked(!indicator.isChecked());
                } else {
                    if (!AppUtils.isActivityAlive(getActivity())) {
                        return;
                    }
                    long now = SystemClock.elapsedRealtime();
                    // Ignore a click within one second of the previous one.
                    if (now - lastClickTime > 1000) {
                        VideoLauncher.launch(getActivity(),
                                ((VideoModel) videos.get(position)).getMp4Path(),
                                getContainer().recordController.getSaveDirectory());
                    }
                    // Updated even for an ignored click, so clicks at 0, 0.8 s and 1.6 s launch
                    // only once.
                    lastClickTime = now;
                }
            }
        });
        deleteButton = (TextView) findView(ResUtils2.getIdRes("m4399_ope_record_video_delete"));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedCount > 0) {
                    showDeleteConfirm(adapter);
                }
            }
        });

        selectAllBox = (CheckBox) findView(ResUtils2.getIdRes("m4399_record_video_all_select"));
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            boolean checked;
            CheckBox itemBox;

            @Override
            public void onClick(View v) {
                // The box has already toggled when onClick runs, so this is the new state.
                checked = selectAllBox.isChecked();
                // Apply the select-all state to the visible item checkboxes.
                for (int i = 0; i < videoGrid.getChildCount(); i++) {
                    itemBox = videoGrid.getChildAt(i)
                            .findViewById(ResUtils2.getIdRes("m4399_record_video_indicator"));
                    itemBox.setChecked(checked);
                }
                if (checked) {
                    selectedCount = checkedStates.size();
                } else {
                    selectedCount = 0;
                }
                updateDeleteButton();
                for (int i = 0; i < checkedStates.size(); i++) {
                    checkedStates.set(i, checked);
                }
            }
        });
        // If no videos, show notice.
        setInvisible(ResUtils2.getIdRes("m4399_record_video_empty_content"), videos.size() == 0);
    }

    @Override
    public void onDestroy() {
        // Drops the shared thumbnails; VideoItemBase checks for null before using the cache.
        if (cache != null) {
            cache.evictAll();
            cache = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Prevent refresh immediately after initialization.
        if (!justCreated) {
            // The delay gives the controller time after returning from another screen;
            // refreshVideos runs on the container's thread.
            getContainer().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshVideos();
                }
            }, 800);
        }
        justCreated = false;
    }

    /**
     * Walks videos and checkedStates in step. A video the controller no longer contains is deleted
     * through the controller and removed with its state, and its selection is taken from the
     * count. For kept videos the current model is looked up by mp4 path; if its type differs from
     * getItemType, the index of the last one found is removed after the loop. The toolbar, empty
     * notice, edit button and saved count are then updated.
     */
    private void refreshVideos() {
        // Check the validation of videos.
        Iterator stateIterator = checkedStates.iterator();
        Iterator videoIterator = videos.iterator();
        int convertedItemIndex = -1;
        while (stateIterator.hasNext() && videoIterator.hasNext()) {
            boolean isSelected = (Boolean) stateIterator.next();
            VideoModel video = (VideoModel) videoIterator.next();
            if (!getContainer().recordController.contains(video)) {
                if (isSelected) {
                    --selectedCount;
                }
                stateIterator.remove();
                getContainer().recordController.delete(video, true);
                videoIterator.remove();
            } else {
                VideoModel videoModel = getContainer().recordController.getVideo(video.getMp4Path());
                final int videoType = videoModel.getType();
                // Remember a video whose type no longer matches this list.
                if (videoType != getItemType()) {
                    convertedItemIndex = videos.indexOf(video);
                }
            }
        }
        if (convertedItemIndex != -1) {
            // Removed together with its checkedStates entry, and its selection is taken back from
            // the count.
            if ((Boolean) checkedStates.remove(convertedItemIndex)) {
                --selectedCount;
            }
            videos.remove(convertedItemIndex);
        }
        if (videos.size() == 0) {
            // An empty list passes false for the edit toolbar whatever the edit mode.
            setInvisible(ResUtils2.getIdRes("m4399_record_video_rl_edit"), false);
        } else {
            updateDeleteButton();
        }
        setInvisible(ResUtils2.getIdRes("m4399_record_video_empty_content"), videos.size() == 0);
        updateEditButton(videos.size(), ResUtils2.getIdRes("m4399_record_id_nav_tv_edit"));
        refreshSavedCount();

        // In MyVideoFragment this also triggers updateDraftsTab through its data observer.
        adapter.notifyDataSetChanged();
    }

    /**
     * Counts saved videos in getVideos. If more are saved than listed, for example 3 against 2,
     * getVideos()[0] is put at the front with an unchecked state; one item is added per call.
     */
    void refreshSavedCount() {
        savedCount = 0;
        for (VideoModel model : getVideos()) {
            if (getContainer().recordController.contains(model)) {
                savedCount++;
            }
        }

        if (savedCount > videos.size()) {
            videos.add(0, getVideos()[0]);
            checkedStates.add(0, false);
        }
    }

    /**
     * Runs when the list is non-empty or clearSelection is false. editing becomes true only when
     * the first indicator found in the grid is GONE, so each call flips the mode; with no item
     * views it becomes false.
     */
    void setEditMode(boolean clearSelection) {
        if (videos.size() > 0 || !clearSelection) {
            editing = videoGrid.findViewById(ResUtils2.getIdRes("m4399_record_video_indicator")) != null
                    && videoGrid.findViewById(ResUtils2.getIdRes("m4399_record_video_indicator")).getVisibility() == View.GONE;
            setText(ResUtils2.getIdRes("m4399_record_id_nav_tv_edit"), ResUtils2.toUpperText(ResUtils2.getString(
                    editing ? "m4399_action_cancel"
                            : "m4399_record_video_edit")));
            for (int i = 0; i < videoGrid.getChildCount(); i++) {
                CheckBox indicator = videoGrid.getChildAt(i)
                        .findViewById(ResUtils2.getIdRes("m4399_record_video_indicator"));
                indicator.setVisibility(editing ? View.VISIBLE : View.GONE);
                // Unchecking fires each item's listener, which lowers selectedCount for boxes that
                // were checked.
                if (editing && clearSelection) {
                    indicator.setChecked(false);
                }
            }
            setInvisible(ResUtils2.getIdRes("m4399_record_video_rl_edit"), editing);
            if (videos.size() == 0) {
                setInvisible(ResUtils2.getIdRes("m4399_record_video_rl_edit"), false);
            }
            // A 48 dp bottom margin keeps the last row clear of the delete toolbar while editing.
            updateGridPadding();
            updateDeleteButton();
        }
    }

    /**
     * Update grid view bottom margin to fit or cancel delete toolbar.
     */
    private void updateGridPadding() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoGrid.getLayoutParams();

        int bottom = ResUtils2.dpToPx(editing ? 48 : 0);
        lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, bottom);
        videoGrid.setLayoutParams(lp);
    }

    /**
     * itemCount 0 disables the target and greys it. For the edit tool the text is also set,
     * showing cancel only when it is enabled and editing is on.
     */
    void updateEditButton(int itemCount, int targetView) {
        TextView button = (TextView) findView(targetView);

        boolean disabled = itemCount == 0;
        button.setClickable(!disabled);
        button.setTextColor(
                ResUtils2.getColor(ResUtils2.getColorRes(disabled ? "m4399_ope_color_bbbbbb"
                        : "m4399_ope_color_333333")));
        button.setBackground(
                disabled ? null
                        : ResUtils2.getDrawable(ResUtils2
                        .getDrawableRes("m4399_ope_support_ripple_border_radius_grey")));
        if (targetView == ResUtils2.getIdRes("m4399_record_id_nav_tv_edit")) {
            button.setText(ResUtils2.toUpperText(ResUtils2.getString(disabled || !editing ? "m4399_record_video_edit"
                    : "m4399_action_cancel")));
        }
    }

    /**
     * Pop-up confirm dialog for delete videos.
     *
     * @param adapter Adapter who contains selected videos.
     */
    private void showDeleteConfirm(final CheckableListAdapter adapter) {
        final MessageDialog dialog = new MessageDialog(getActivity(),
                new BaseDialog.BaseDialogBuilder()
                        .setTitle(
                                ResUtils2.getString("m4399_record_video_is_delete_title"))
                        .setNegativeButtonText(ResUtils2.getString("m4399_action_cancel"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButtonText(
                                ResUtils2.getString("m4399_record_video_delete"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removes each selected video with its state, deleting it
                                        // through the controller.
                                        Iterator stateIterator = checkedStates.iterator();
                                        Iterator videoIterator =
                                                videos.iterator();
                                        while (stateIterator.hasNext() && videoIterator.hasNext()) {
                                            boolean isSelected = (boolean) stateIterator.next();
                                            VideoModel video = (VideoModel) videoIterator.next();
                                            if (isSelected) {
                                                stateIterator.remove();
                                                getContainer().recordController.delete(video, true);
                                                videoIterator.remove();
                                            }
                                        }
                                        // Every selected item was just removed, so none remain
                                        // selected.
                                        selectedCount = 0;
                                        // false lets the call flip the mode even when the list is
                                        // now empty, without clearing boxes.
                                        setEditMode(false);
                                        updateEditButton(videos.size(),
                                                ResUtils2.getIdRes("m4399_record_id_nav_tv_edit"));
                                        refreshSavedCount();
                                        setInvisible(ResUtils2.getIdRes("m4399_record_video_empty_content"),
                                                videos.size() == 0);

                                        adapter.notifyDataSetChanged();
                                        dialog.dismiss();
                                    }
                                }),
                ResUtils2.getString("m4399_record_video_is_delete_content"));
        // Show the delete confirm dialog.
        dialog.show();
    }
}
