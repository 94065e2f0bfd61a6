// Stand-in for the unserved com.techdew.lib HorizontalWheel library: makes one item view per array
// element, from an item layout whose TextView shows the element's toString().
package com.techdew.lib.HorizontalWheel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ArrayWheelAdapter<T> {
    private final Context mContext;
    private final T[] mItems;
    private int mItemResource;
    private int mItemTextResource;

    public ArrayWheelAdapter(Context context, T[] items) {
        mContext = context;
        mItems = items;
    }

    /** The layout inflated for each item. */
    public void setItemResource(int itemResource) {
        mItemResource = itemResource;
    }

    /** The id of the TextView, in the item layout, that shows the item's text. */
    public void setItemTextResource(int itemTextResource) {
        mItemTextResource = itemTextResource;
    }

    public int getItemsCount() {
        return mItems.length;
    }

    public CharSequence getItemText(int index) {
        return mItems[index].toString();
    }

    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mItemResource != 0
                    ? LayoutInflater.from(mContext).inflate(mItemResource, parent, false)
                    : new TextView(mContext);
        }
        TextView text = mItemTextResource != 0 ? view.findViewById(mItemTextResource) : (TextView) view;
        text.setText(getItemText(index));
        return view;
    }
}
