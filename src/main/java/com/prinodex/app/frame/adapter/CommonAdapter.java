package com.prinodex.app.frame.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * A list adapter over one row layout: a row's views are looked up once into a CommonViewHolder kept
 * as the row's tag, and subclasses bind each item into it.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected List<T> mData;
    private int itemLayoutId;

    public CommonAdapter(Context mContext, List<T> mData, int itemLayoutId) {
        this.mContext = mContext;
        this.mData = mData;
        this.itemLayoutId = itemLayoutId;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommonViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(itemLayoutId, parent, false);
            holder = getViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CommonViewHolder) convertView.getTag();
        }
        return setViewData(holder, convertView, getItem(position));
    }

    /**
     * Binds again only the row at position, when it is on screen.
     */
    public void notifyDataSetChanged(ListView listView, int position) {
        int index = position - listView.getFirstVisiblePosition() + listView.getHeaderViewsCount();
        if (index < 0 || index >= listView.getChildCount()) {
            return;
        }
        View view = listView.getChildAt(index);
        getView(position, view, listView);
    }

    protected abstract View setViewData(CommonViewHolder holder, View view, T item);

    protected abstract CommonViewHolder getViewHolder(View view);

}
