/*
 * Manages the projection picker, where each of five projections has a button, an image and a text
 * label under a root view. Three id arrays and a ProjectionType list share one index, so index 1
 * ties R.id.little_button, R.id.little_image and R.id.little_text to LITTLE_PLANET. Clicks go
 * through the common listener, getImageProjectionTypeById turns the clicked button id into a
 * projection type, and setSelected or setSelectedAll update all three views of an entry together,
 * while getSelected reads only the button.
 */
package com.calnotor.edit.helper;

import android.view.View;

import com.calnotor.R;
import com.calnotor.model.Projection;

public class EditProjectionMenuHelper {

	static int[] sEditMenuButtonArrayId = {
			R.id.mirror_button,		//MIRROR_BALL
			R.id.little_button,		//LITTLE_PLANET
			R.id.split_button,		//SPLIT
			R.id.equi_button,		//EQUIRECTANGULAR
			R.id.rect_button		//RECTILINEAR
		};

	static int[] sEditMenuImageArrayId = {
			R.id.mirror_image,		//MIRROR_BALL
			R.id.little_image,		//LITTLE_PLANET
			R.id.split_image,		//SPLIT
			R.id.equi_image,		//EQUIRECTANGULAR
			R.id.rect_image,		//RECTILINEAR
	};

	static int[] sEditMenuTextArrayId = {
			R.id.mirror_text,		//MIRROR_BALL
			R.id.little_text,		//LITTLE_PLANET
			R.id.split_text,		//SPLIT
			R.id.equi_text,			//EQUIRECTANGULAR
			R.id.rect_text,			//RECTILINEAR
	};

	/**
	 * Projection types by button position; the order comes from this list, not from the
	 * declaration order of ProjectionType.
	 */
	static Projection.ProjectionType[] sImageProjectionTypeList = {
			Projection.ProjectionType.MIRROR_BALL,			//MIRROR_BALL
			Projection.ProjectionType.LITTLE_PLANET,		//LITTLE_PLANET
			Projection.ProjectionType.SPLIT,				//SPLIT
			Projection.ProjectionType.EQUIRECTANGULAR,		//EQUIRECTANGULAR
			Projection.ProjectionType.RECTILINEAR,			//RECTILINEAR
	};

	/**
	 * Stops at the first missing id, so buttons earlier in the array keep the listener while later
	 * ones get none.
	 */
	public static boolean setOnClickListener(final View root, View.OnClickListener listener){
		if(root == null){
			return false;
		}
		for(int id:sEditMenuButtonArrayId){
			View childView = root.findViewById(id);
			if(childView == null){
				return false;
			}
			childView.setOnClickListener(listener);
		}
		return true;
	}

	/**
	 * Sets the button, image and text in that order and returns false at the first missing one
	 * with earlier views already changed; a null or unlisted type returns false.
	 */
	public static boolean setSelected(final View root, Projection.ProjectionType type, boolean flag){
		if(root == null){
			return false;
		}
		for(int index=0;index < sImageProjectionTypeList.length;index++){
			if(sImageProjectionTypeList[index].equals(type)){
				View childView = root.findViewById(sEditMenuButtonArrayId[index]);
				if(childView == null){
					return false;
				}
				childView.setSelected(flag);

				childView = root.findViewById(sEditMenuImageArrayId[index]);
				if(childView == null){
					return false;
				}
				childView.setSelected(flag);

				childView = root.findViewById(sEditMenuTextArrayId[index]);
				if(childView == null){
					return false;
				}
				childView.setSelected(flag);
				return true;
			}
		}
		return false;
	}

	/**
	 * Covers every index of the button array, so the image and text arrays must be at least as
	 * long.
	 */
	public static boolean setSelectedAll(final View root, boolean flag){
		if(root == null){
			return false;
		}
		for(int index=0;index < sEditMenuButtonArrayId.length;index++){
			View childView = root.findViewById(sEditMenuButtonArrayId[index]);
			if(childView == null){
				return false;
			}
			childView.setSelected(flag);

			childView = root.findViewById(sEditMenuImageArrayId[index]);
			if(childView == null){
				return false;
			}
			childView.setSelected(flag);

			childView = root.findViewById(sEditMenuTextArrayId[index]);
			if(childView == null){
				return false;
			}
			childView.setSelected(flag);
		}

		return true;
	}
	/**
	 * False can mean an unselected button, a null root, an unlisted type or a missing button.
	 */
	public static boolean getSelected(final View root, Projection.ProjectionType type){
		if(root == null){
			return false;
		}
		for(int index=0;index < sImageProjectionTypeList.length;index++){
			if(sImageProjectionTypeList[index].equals(type)){
				View childView = root.findViewById(sEditMenuButtonArrayId[index]);
				if(childView == null){
					return false;
				}
				return childView.isSelected();
			}
		}
		return false;
	}

	/**
	 * R.id.equi_button is at index 3 and yields EQUIRECTANGULAR; any id not in the button array
	 * gives null.
	 */
	public static Projection.ProjectionType getImageProjectionTypeById(int id){
		for(int index=0;index < sEditMenuButtonArrayId.length;index++){
			if(sEditMenuButtonArrayId[index] == id){
				return sImageProjectionTypeList[index];
			}
		}
		return null;
	}

}
