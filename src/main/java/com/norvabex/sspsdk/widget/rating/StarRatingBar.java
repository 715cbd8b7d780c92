/*
 * Grows the small rating bar's measured width by the spacing once for each gap between stars, and
 * setStarSpacing asks for a new layout so that onMeasure runs again.
 */
package com.norvabex.sspsdk.widget.rating;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/** A small star rating with room between its stars. */
public class StarRatingBar extends RatingBar {
    private int starSpacing;

    public StarRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.ratingBarStyleSmall);
    }

    public void setStarSpacing(int spacing) {
        starSpacing = spacing;
        requestLayout();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Five stars with spacing 4 add 4 × 4 = 16 px, and the height is left unchanged.
        setMeasuredDimension(getMeasuredWidth() + starSpacing * (getNumStars() - 1), getMeasuredHeight());
    }
}
