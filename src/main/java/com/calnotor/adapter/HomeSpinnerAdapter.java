/*
 * Each row shows the localized "all" label for the album that reports isAll, otherwise the album's
 * display name, and the check mark follows selectedIndex. setSelectedIndex only stores the index,
 * so the mark moves once getView runs again for the rows.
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
import com.jalnevo.util.LocalizationUtil;
import com.mirarel.internal.entity.Album;

import java.util.List;

/**
 * Lists the device albums for the All tab, putting a check mark on the entry at selectedIndex.
 */
public class HomeSpinnerAdapter extends BaseAdapter {

    /**
     * Kept by reference, so getCount and getItem reflect whatever the caller's list holds when
     * they are called.
     */
    private List<Album> albums;

    private Context context;

    /**
     * Starts at 0, which marks the first entry. There is no range check, so an index outside
     * 0..count-1 marks no row.
     */
    private int selectedIndex = 0;

    public HomeSpinnerAdapter(Context context, List<Album> albums) {
        this.context = context;
        this.albums = albums;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so both the title and the mark are set on every call to clear what
        // the previous album left.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent, so layout attributes on spinner_home's root are not
            // applied.
            convertView = inflater.inflate(R.layout.spinner_home, null);
        }

        Album album = albums.get(position);
        TextView titleView = convertView.findViewById(R.id.title);
        if (album.isAll()) {
            titleView.setText(LocalizationUtil.getLocalizedResource(R.string.home_label_all));
        } else {
            titleView.setText(album.getDisplayName(context));
        }

        ImageView checkMarkView = convertView.findViewById(R.id.check_mark);
        // INVISIBLE rather than GONE keeps the mark's space, so the row's layout does not shift
        // between checked and unchecked rows.
        checkMarkView.setVisibility(selectedIndex == position ? View.VISIBLE : View.INVISIBLE);

        // 6 dp is converted to pixels and rounded. The parent is padded and painted black again
        // each time a row is built, with the same values every time.
        int padding = Math.round(ViewUtil.convertDpToPx(6, context));
        parent.setPadding(padding, padding, padding, padding);
        parent.setBackgroundColor(ContextCompat.getColor(context, R.color.black));

        return convertView;
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Album getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id belongs to whichever album is at that position
        // at the time.
        return position;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
