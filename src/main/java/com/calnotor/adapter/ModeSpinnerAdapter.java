/*
 * Spinner adapter offering three fixed list modes, each with a title and an icon looked up by
 * name. getView delegates to getDropDownView, so the closed spinner and the drop-down rows look
 * the same. The row at selectedIndex gets white text and its "on" icon. Other rows get gray text
 * and their "off" icon.
 */
package com.calnotor.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calnotor.R;
import com.calnotor.view.HomeListHeaderView;

import java.util.Arrays;
import java.util.List;

public class ModeSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {


    /**
     * The list order is part of the lookup, because icons are found by index. Reordering these
     * entries changes which drawable each mode gets.
     */
    private List<HomeListHeaderView.HomeListMode> modes = Arrays.asList(
            HomeListHeaderView.HomeListMode.Timeline,
            HomeListHeaderView.HomeListMode.Thumbnail,
            HomeListHeaderView.HomeListMode.Flat);

    private Context context;

    private int selectedIndex = 0;

    public ModeSpinnerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return modes.size();
    }

    @Override
    public Object getItem(int position) {
        return modes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getDropDownView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are. Title, color and icon are all reset below, so no
        // state carries over.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.spinner_projection, null);
        }

        HomeListHeaderView.HomeListMode mode = modes.get(position);
        TextView titleView = convertView.findViewById(R.id.title);
        titleView.setText(context.getResources().getText(mode.getTitleId()));

        ImageView imageView = convertView.findViewById(R.id.icon_image);

        Resources resources = context.getResources();
        String status = "off";
        if (selectedIndex == position) {
            titleView.setTextColor(ContextCompat.getColor(context,R.color.white));
            status = "on";
        } else {
            titleView.setTextColor(ContextCompat.getColor(context,R.color.deselect_gray));
        }
        // Builds names such as "mode_1_on" for the selected Thumbnail row or "mode_2_off" for an
        // unselected Flat row. getIdentifier returns 0 when no drawable has that name.
        final int resourceId = resources.getIdentifier("mode_" + position + "_" + status, "drawable", context.getPackageName());
        imageView.setImageResource(resourceId);

        return convertView;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Only stores the index. Rows recolor the next time they are drawn.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
