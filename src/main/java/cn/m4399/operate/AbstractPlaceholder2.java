package cn.m4399.operate;

import android.view.View;

/**
 * The holder of one row of a {@link CheckableListAdapter}, made by the adapter for each new row
 * and kept as the row's tag.
 */
public abstract class AbstractPlaceholder2 {
    /** Finds the row's views, once, when the row is made. */
    protected abstract void initView(View itemView);

    /** Shows one item in the row. */
    protected abstract void bindView(int position, Object item);
}
