/*
 * Renders each TimelineListRow from one inflated layout that holds a grid, a date label and a
 * padding view. Visibility picks the one matching the row's exact class. Image rows get a nested
 * ThumbnailGridAdapter and, when hosted by ImageSelectActivity, that activity's item click
 * listener. Date rows are disabled.
 */
package com.calnotor.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.jalnevo.view.TimelineListRow;
import com.calnotor.R;
import com.calnotor.activity.ImageSelectActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TimelineListRowのリストを元にサムネイル一覧を表示するアダプタ。
 * 各行は画像のグリッド、撮影日、余白のいずれかとして表示される。
 *
 */
public class ThumbnailAdapter extends ArrayAdapter<TimelineListRow> {

	/**
	 * Maps each row class to the view shown for it. Matching is by exact class, so a subclass row
	 * would show none of them.
	 */
	private final static Map<Class, Integer> VIEWS = Collections.unmodifiableMap(
			new HashMap<Class, Integer>() {{
				put(TimelineListRow.ImageList.class, R.id.thumbnail_grid);
				put(TimelineListRow.CaptureDate.class, R.id.thumbnail_file_date);
				put(TimelineListRow.Padding.class, R.id.thumbnail_padding);
			}}
	);

	public ThumbnailAdapter(Context context, int resource, List items) {
		super(context, resource, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// 表示位置のリストアイテムを取得
		TimelineListRow item = getItem(position);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// convertViewを使わずにViewを作る
		convertView = inflater.inflate(R.layout.adapter_thumbnail, null);

		// Shows only the view mapped to this row's class and hides the other two.
		for (Class clazz : VIEWS.keySet()) {
			convertView.findViewById(VIEWS.get(clazz))
					.setVisibility(item.getClass() == clazz ? View.VISIBLE : View.GONE);
		}

		if (item instanceof TimelineListRow.ImageList) {
			GridView gridView = (GridView) convertView.findViewById(R.id.thumbnail_grid);
			gridView.setAdapter(new ThumbnailGridAdapter(getContext(), R.layout.adapter_thumbnail_grid_item,
					((TimelineListRow.ImageList) item).getMediaList()));
			// In any other host, no item click listener is attached to the grid.
			if(getContext() instanceof ImageSelectActivity) {
				gridView.setOnItemClickListener(((ImageSelectActivity) getContext()).getOnItemClickListener());
			}
		} else if (item instanceof TimelineListRow.CaptureDate) {
			TimelineListRow.CaptureDate captureDate = (TimelineListRow.CaptureDate) item;
			TextView view= (TextView) convertView.findViewById(R.id.thumbnail_file_date);
			view.setText(captureDate.getCaptureDate());
		} else if (item instanceof TimelineListRow.Padding) {

		}

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		TimelineListRow item = getItem(position);
		// Date headers are disabled, so the list treats them as neither clickable nor selectable.
		if(item instanceof TimelineListRow.CaptureDate) {
			return false;
		}
		return true;
	}


}
