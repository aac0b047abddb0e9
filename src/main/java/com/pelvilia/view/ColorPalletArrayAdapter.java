/*
 * An ArrayAdapter of color ints that paints each item's R.id.color_picker_pallet background with
 * its color. When a newly inflated CheckableFrameLayout item becomes checked, it reports a color
 * to an OnColorChangeListener. That color is read back from the view's ColorDrawable, not looked
 * up by position. findGridViewItem maps a color to its position in the list.
 */
package com.pelvilia.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.calnotor.R;

import java.util.ArrayList;

/**
 * 色表示用のViewと
 * OnCheckedChangeListenerを設定するためのArrayAdapter
 */
public class ColorPalletArrayAdapter extends ArrayAdapter<Integer> {
    private int mResourceId;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private OnColorChangeListener mColorChangeListener;
    /**
     * The constructor stores the caller's list here, the same one passed to ArrayAdapter, so
     * findGridViewItem searches the adapter's items.
     */
    private ArrayList<Integer> mPalletList = new ArrayList<>();

    public ColorPalletArrayAdapter(Context context, int resource, ArrayList<Integer> objects,
            OnColorChangeListener colorChageListener) {
        super(context, resource, objects);
        mResourceId = resource;
        mContext = context;
        mColorChangeListener = colorChageListener;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPalletList = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int item = getItem(position);

        if (convertView == null) {
            // The listener is set only when a new view is inflated; it reads the color back from
            // the view, so a recycled convertView only needs its color set below. The layout's
            // root must be a CheckableFrameLayout for the cast below.
            convertView = mLayoutInflater.inflate(mResourceId, null);
            CheckableFrameLayout frameLayout = (CheckableFrameLayout) convertView;
            frameLayout.setOnCheckedChangeListener(new CheckableFrameLayout.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CheckableFrameLayout v, boolean isChecked) {
                    // Becoming unchecked is ignored; only checking reports a color.
                    if (isChecked) {
                        ImageView pallet = (ImageView) v.findViewById(R.id.color_picker_pallet);
                        // The cast relies on the setBackgroundColor call below, which gives the
                        // pallet a ColorDrawable background.
                        ColorDrawable drawable = (ColorDrawable) pallet.getBackground();
                        int color = drawable.getColor();

                        if (mColorChangeListener != null) {
                            mColorChangeListener.onColorChanged(color);
                        }
                    }
                }
            });

        }
        ImageView pallet = (ImageView) convertView.findViewById(R.id.color_picker_pallet);
        // This runs for both new and recycled views, so the color read by the listener always
        // matches the item last bound to the view.
        pallet.setBackgroundColor(item);
        return convertView;
    }

    @Override
    public Integer getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * Returns the first matching position, or the list size when there is no match. For example,
     * with {A, B, C}, B gives 1 and D gives 3.
     */
    public int findGridViewItem(int color) {
        int ret = 0;
        for (int colorItem : mPalletList) {
            if (colorItem == color)
                break;
            ret++;
        }
        return ret;
    }

    public interface OnColorChangeListener {
        void onColorChanged(int color);
    }

}
