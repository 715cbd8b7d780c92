/*
 * List adapter that shows a list of items, each bound to a view holder class created by
 * reflection, and checks rows through the owning AbsListView. The same filter field decides which
 * rows are enabled and which rows checkFirstMatch may pick; when it is null, every row passes.
 */
package cn.m4399.operate;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Checkable{@link Object} from List<{@link Object}>.
 */
public class CheckableListAdapter extends BaseAdapter {

    private final AbsListView listView;
    private final List items;
    private final int viewLayout;
    /**
     * Must be a subclass of AbstractPlaceholder2 with a constructor that ReflectUtils can call.
     */
    private final Class viewClass;

    private ObjectFilter filter;

    public CheckableListAdapter(AbsListView listView, List items, Class viewClass, int layoutId) {
        this.listView = listView;
        this.items = items;
        this.viewClass = viewClass;
        this.viewLayout = layoutId;
    }

    /**
     * Refreshes the rows so that bound views can redraw their checked state.
     */
    public void checkItem(int position) {
        listView.setItemChecked(position, true);
        notifyDataSetChanged();
    }

    /**
     * Checks only the first item that passes both the adapter's filter and the given one; unlike
     * checkItem it does not call notifyDataSetChanged.
     */
    public void checkFirstMatch(ObjectFilter filter) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if ((this.filter == null || this.filter.test(item)) && filter.test(item)) {
                listView.setItemChecked(i, true);
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * A new row gets a holder from viewClass and keeps it in the view tag. A recycled row reuses
     * its tag only if it is an instance of viewClass. If no holder is found, the row is returned
     * without being bound.
     */
    @SuppressWarnings("unchecked")
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        AbstractPlaceholder2 holder = null;
        if (view == null) {
            holder = (AbstractPlaceholder2) ReflectUtils.newInstance(viewClass);
            view = LayoutInflater.from(parent.getContext()).inflate(viewLayout, parent, false);
            if (holder != null) {
                holder.initView(view);
                view.setTag(holder);
            }
        } else {
            Object tag = view.getTag();
            if (viewClass.isInstance(tag)) {
                holder = (AbstractPlaceholder2) viewClass.cast(tag);
            }
        }
        if (holder != null) {
            holder.bindView(pos, items.get(pos));
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        return filter == null || filter.test(getItem(position));
    }

}
