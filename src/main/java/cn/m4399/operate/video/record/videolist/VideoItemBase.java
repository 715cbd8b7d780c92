package cn.m4399.operate.video.record.videolist;

import cn.m4399.operate.AbstractPlaceholder2;

/**
 * Common holder base for both list item kinds; it adds nothing to AbstractPlaceholder2.
 */
abstract class VideoItemBase extends AbstractPlaceholder2 {
}
