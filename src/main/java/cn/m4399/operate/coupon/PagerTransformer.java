package cn.m4399.operate.coupon;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Tracks the last scroll offset so the direction of a drag can be told from the next callback;
 * transformPage applies no visual change.
 */
public class PagerTransformer implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {
    private float lastOffset;
    private VipCouponPagerAdapter adapter;

    @Override
    public void onPageSelected(int position) {
        // Leave blank intentionally.
    }

    @Override
    public void transformPage(View page, float position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Leave blank intentionally.
    }

    @Override
    public void onPageScrolled(int pageIndex, float offset, int pixels) {
        // One of the two indices is the page after pageIndex, depending on the scroll direction
        int otherIndex;
        // A falling offset means the drag moves back toward pageIndex, so the neighbour is the
        // next page; otherwise pageIndex is bumped to the page being entered.
        if (lastOffset > offset) {
            otherIndex = pageIndex + 1;
        } else {
            otherIndex = pageIndex;
            pageIndex++;
        }

        // The offset is only remembered while both indices fall inside the adapter, so scrolling
        // past the last page leaves the earlier value; with no adapter set, the offset is always
        // remembered.
        if (adapter == null || (pageIndex <= adapter.getCount() - 1 && otherIndex <= adapter.getCount() - 1)) {
            lastOffset = offset;
        }
    }
}
