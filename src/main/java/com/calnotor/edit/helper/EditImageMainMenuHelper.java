/*
 * Handles a four-button main edit menu in which each button is paired with an image view, all
 * found under a root view by id. The two id arrays and the enum share positions 0 to 3 for
 * PROJECTION, CROP, FILTER and IMAGE_CORRECT. A clicked id becomes a constant through getEnumById,
 * and the setters mark both the button and its image for that constant.
 */
package com.calnotor.edit.helper;

import android.view.View;

import com.calnotor.R;

public class EditImageMainMenuHelper {

	/**
	 * Button ids; position here must match the image array and the enum declaration order.
	 */
	static int[] sEditMenuButtonArrayId = {
			R.id.projection_button,		//PROJECTION
			R.id.crop_button,		//CROP
			R.id.filter_button,		//FILTER
			R.id.image_correct_button	//IMAGE_CORRECT
		};

	static int[] sEditMenuImageArrayId = {
			R.id.projection_image,		//PROJECTION
			R.id.crop_image,		//CROP
			R.id.filter_image,		//FILTER
			R.id.image_correct_image	//IMAGE_CORRECT
	};

	/**
	 * Declaration order is the index into both id arrays, so reordering constants changes which
	 * button each one controls.
	 */
	public enum EditImageMainMenuItem {
		PROJECTION,
		CROP,
		FILTER,
		IMAGE_CORRECT,
	}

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
	 * For CROP, index 1 selects R.id.crop_button and then R.id.crop_image; a null type or a
	 * missing view returns false, possibly after the button was already changed.
	 */
	public static boolean setSelected(final View root, EditImageMainMenuItem type, boolean flag){
		if(root == null){
			return false;
		}
		EditImageMainMenuItem[] menuItems = EditImageMainMenuItem.values();
		for(int index=0;index < menuItems.length;index++){
			if(menuItems[index].equals(type)){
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
				return true;
			}
		}
		return false;
	}
	/**
	 * Stops at the first missing button or image, so a partial update is possible.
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
		}

		return true;
	}
	/**
	 * Only the button's state is read; a false result also covers a null root or a missing view.
	 */
	public static boolean getSelected(final View root, EditImageMainMenuItem type){
		if(root == null){
			return false;
		}
		EditImageMainMenuItem[] menuItems = EditImageMainMenuItem.values();
		for(int index=0;index < menuItems.length;index++){
			if(menuItems[index].equals(type)){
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
	 * R.id.filter_button is at index 2 and returns FILTER; image ids are not searched, so
	 * R.id.filter_image returns null.
	 */
	public static EditImageMainMenuItem getEnumById(int id){
		EditImageMainMenuItem[] menuItems = EditImageMainMenuItem.values();
		for(int index=0;index < sEditMenuButtonArrayId.length;index++){
			if(sEditMenuButtonArrayId[index] == id){
				return menuItems[index];
			}
		}
		return null;
	}

}
