/*
 * Binds one VideoModel to a list item view, for both drafts and recorded videos. initView finds
 * the thumbnail and duration views once, and bindView fills them for each position. Thumbnails are
 * looked up in VideoListFragment's shared cache by mp4 path and decoded from the thumbnail file on
 * a miss. The length is shown in the controller's duration format.
 */
package cn.m4399.operate.video.record.videolist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.AbstractPlaceholder2;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.video.record.container.RecordContainer;
import videoshare.VideoModel;

/**
 * Common holder base for both list item kinds: the video's thumbnail (decoded through the list's
 * cache and sampling options) and its length.
 */
class VideoItemBase extends AbstractPlaceholder2 {
    private ImageView thumbnail;
    private TextView duration;

    @Override
    protected void initView(View itemView) {
        thumbnail = itemView.findViewById(ResUtils2.id("m4399_record_video_thumbnail"));
        duration = itemView.findViewById(ResUtils2.id("m4399_record_video_duration"));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void bindView(int position, Object item) {
        VideoModel video = (VideoModel) item;
        // The cache is null after a list fragment's onDestroy; binding then still decodes but
        // stores nothing.
        Bitmap bitmap = VideoListFragment.cache == null ? null : (Bitmap) VideoListFragment.cache.get(video.getMp4Path());
        if (bitmap == null) {
            // decodeOptions samples by 4, so a 1280x720 thumbnail decodes to 320x180; if the file
            // can't be decoded the result is null and the image is cleared.
            bitmap = BitmapFactory.decodeFile(video.getThumbnail(), VideoListFragment.decodeOptions);
            if (bitmap != null && VideoListFragment.cache != null) {
                // The key is the mp4 path, not the thumbnail path, matching the lookup above.
                VideoListFragment.cache.put(video.getMp4Path(), bitmap);
            }
        }
        thumbnail.setImageBitmap(bitmap);
        duration.setText(RecordContainer.getInstance().recordController.formatDuration(video.getDuration()));
    }
}
