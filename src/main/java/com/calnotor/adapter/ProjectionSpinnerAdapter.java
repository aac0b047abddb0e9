/*
 * Adapts a spinner that lists either the two selection modes (one by one or range) or the
 * projection types, with isAllView choosing which list getCount, getItem and getView read.
 * selectedIndex marks the row drawn in white; every other row is drawn in gray.
 * setVisibleDualScreen rebuilds the projection list with or without Split and shifts selectedIndex
 * so it keeps pointing at the same projection. None of the setters calls notifyDataSetChanged, so
 * a change shows only once the spinner redraws its rows.
 */
package com.calnotor.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalnevo.util.LocalizationUtil;
import com.calnotor.R;
import com.calnotor.model.MediaItem;
import com.calnotor.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProjectionSpinnerAdapter extends BaseAdapter {
	/**
	 * Selection modes shown when isAllView is true; selectType is true only for the range mode.
	 */
	public enum SelectionType {
		/**
		 * titleId holds whatever LocalizationUtil returns for the string id, and getView later
		 * passes it to getText as a resource id.
		 */
		SELECTION_TYPE_ONE_BY_ONE(0, LocalizationUtil.getLocalizedResource(R.string.timelapse_select_one), false),
		SELECTION_TYPE_RANGE(1, LocalizationUtil.getLocalizedResource(R.string.timelapse_select_range), true);


		private final int id;
		private final int titleId;
		private final boolean selectType;


		SelectionType(int id, int titleId, boolean selectType) {
			this.id = id;
			this.titleId = titleId;
			this.selectType = selectType;
		}
		public int getId() {
			return id;
		}

		public int getTitleId() {
			return titleId;
		}
		public boolean getSelectType() { return selectType; }
	};

	private int selectedIndex = 0;
	private List<MediaItem.ProjectionType> projectionTypes;
	private List<SelectionType> selectionTypes;
	private Context context;

	/**
	 * Starts true, so a new adapter lists the two selection modes until setAllView(false) is
	 * called.
	 */
	private boolean isAllView = true;

	public ProjectionSpinnerAdapter(Context context) {
		this.context = context;
		// Split sits at index 3, which is the position setVisibleDualScreen relies on when it
		// adjusts selectedIndex.
		projectionTypes = Arrays.asList(
				MediaItem.ProjectionType.ProjectionTypeNone,
				MediaItem.ProjectionType.ProjectionTypeMirrorBall,
				MediaItem.ProjectionType.ProjectionTypeLittlePlanet,
				MediaItem.ProjectionType.ProjectionTypeSplit,
				MediaItem.ProjectionType.ProjectionTypeEquirectangular,
				MediaItem.ProjectionType.ProjectionTypeRectilinear);
		selectionTypes = Arrays.asList(
				SelectionType.SELECTION_TYPE_ONE_BY_ONE,
				SelectionType.SELECTION_TYPE_RANGE);
	}

	@Override
	public int getCount() {
		return (isAllView ? selectionTypes.size() : projectionTypes.size());
	}

	@Override
	public Object getItem(int position) {
		return (isAllView ? selectionTypes.get(position) : projectionTypes.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("ProjectionSpinner", "getView pos:" + position);

		View v;
		if (convertView == null) {
			// Inflated only when there is no recycled row; a reused row keeps its old icon in
			// selection mode, because only the title is set there.
			v = LayoutInflater.from(context).inflate(R.layout.spinner_projection, null);
		} else {
			v = convertView;
		}

		TextView title = (TextView) v.findViewById(R.id.title);
		ImageView iconImage = (ImageView) v.findViewById(R.id.icon_image);

		if(isAllView)
		{
			SelectionType selectionType = selectionTypes.get(position);
			title.setText(context.getResources().getText(selectionType.getTitleId()));
		}
		else {
			MediaItem.ProjectionType projectionType = projectionTypes.get(position);
			title.setText(context.getResources().getText(projectionType.getTitleId()));
			// A resource id of 0 means the projection has no icon, so the image is cleared rather
			// than left showing a recycled row's icon.
			if (projectionType.getResId() != 0) {
				iconImage.setImageResource(projectionType.getResId());
			} else {
				iconImage.setImageDrawable(null);
			}
		}

		if (selectedIndex == position) {
			title.setTextColor(ContextCompat.getColor(context, R.color.white));
		} else {
			title.setTextColor(ContextCompat.getColor(context, R.color.deselect_gray));
		}

		// Each row bound sets 6dp of padding on all four sides of the parent list.
		int margin = Math.round(ViewUtil.convertDpToPx(6, context));
		parent.setPadding(margin, margin, margin, margin);

		return v;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public void setAllView(boolean isAllView)
	{
		this.isAllView = isAllView;
	}

	public void setVisibleDualScreen(boolean visible) {
		List<MediaItem.ProjectionType> _projectionTypes = new ArrayList<>();
		_projectionTypes.add(MediaItem.ProjectionType.ProjectionTypeNone);
		_projectionTypes.add(MediaItem.ProjectionType.ProjectionTypeMirrorBall);
		_projectionTypes.add(MediaItem.ProjectionType.ProjectionTypeLittlePlanet);
		if (visible) {
			_projectionTypes.add(MediaItem.ProjectionType.ProjectionTypeSplit);
		}
		_projectionTypes.add(MediaItem.ProjectionType.ProjectionTypeEquirectangular);
		_projectionTypes.add(MediaItem.ProjectionType.ProjectionTypeRectilinear);

		// Only indexes past 2 sit at or after Split's slot and can move. For example, with Split
		// shown and Equirectangular selected at 4, hiding Split gives 3, which is Equirectangular
		// in the new list. If Split itself was selected at 3, hiding it gives 2, Little Planet.
		if (selectedIndex > 2 && visible != projectionTypes.contains(MediaItem.ProjectionType.ProjectionTypeSplit)) {
			if (visible) {
				selectedIndex++;
			} else {
				selectedIndex--;
			}
		}
		projectionTypes = _projectionTypes;
	}

}
