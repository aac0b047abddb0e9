/*
 * Spinner adapter listing HomeEditedType entries by display name, with a check mark on the entry
 * at selectedIndex. setSelectedIndex only stores the index, and rows show the change the next time
 * getView runs.
 */
package com.calnotor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calnotor.R;
import com.calnotor.utils.ViewUtil;
import com.calnotor.view.HomeTabView;

import java.util.List;

public class HomeEditedSpinnerAdapter extends BaseAdapter {

    private List<HomeTabView.HomeEditedType> editedTypes;

    private Context context;

    private int selectedIndex = 0;

    public HomeEditedSpinnerAdapter(Context context, List<HomeTabView.HomeEditedType> editedTypes) {
        this.context = context;
        this.editedTypes = editedTypes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a fresh row only when no recycled view is offered. Otherwise the recycled row's
        // title and check mark are overwritten below.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.spinner_home, null);
        }

        HomeTabView.HomeEditedType editType = editedTypes.get(position);
        TextView titleView = convertView.findViewById(R.id.title);
        titleView.setText(editType.getDisplayName());

        ImageView checkMarkView = convertView.findViewById(R.id.check_mark);
        // Only the row whose position equals selectedIndex shows the mark. INVISIBLE rather than
        // GONE keeps every title at the same offset.
        if (selectedIndex == position) {
            checkMarkView.setVisibility(View.VISIBLE);
        } else {
            checkMarkView.setVisibility(View.INVISIBLE);
        }

        // Restyles the parent list on each getView call, giving a 6dp padding converted to pixels
        // and a black background.
        int padding = Math.round(ViewUtil.convertDpToPx(6, context));
        parent.setPadding(padding, padding, padding, padding);
        parent.setBackgroundColor(ContextCompat.getColor(context, R.color.black));

        return convertView;
    }

    @Override
    public int getCount() {
        return editedTypes.size();
    }

    @Override
    public HomeTabView.HomeEditedType getItem(int position) {
        return editedTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
