/*
 * Drives a two-entry switch menu whose buttons and images are found under a root view by resource
 * id. The button array, the image array and the enum constants are matched by position, so index 0
 * pairs the first button and image with EDIT_FILTER and index 1 pairs the second with
 * EDIT_BACKGROUND. One click listener is attached to both buttons, getEnumById turns a clicked id
 * back into a constant, and the setters then update the selected state of the matching pair.
 */
package com.calnotor.edit.helper;

import android.view.View;

import com.calnotor.R;

public class EditBackgroundFilterMenuHelper {

	/**
	 * Button ids in the same order as the enum constants; every lookup in this class depends on
	 * that shared position.
	 */
	static int[] sEditMenuButtonArrayId = {
			R.id.filter_switch_button,		//Filter
			R.id.background_switch_button	//Background
		};

	static int[] sEditMenuImageArrayId = {
			R.id.filter_switch_image,		//filter
			R.id.background_switch_image	//Background
	};

	public enum EditBackgroundFilterMenuItem {
		EDIT_FILTER,
		EDIT_BACKGROUND,
	}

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
	 * Marks the button and then its image; a null or unmatched type returns false, and if only the
	 * image is missing the button has already been changed.
	 */
	public static boolean setSelected(final View root, EditBackgroundFilterMenuItem type, boolean flag){
		if(root == null){
			return false;
		}
		EditBackgroundFilterMenuItem[] menuItems = EditBackgroundFilterMenuItem.values();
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
	 * Reads only the button's state, never the image's.
	 */
	public static boolean getSelected(final View root, EditBackgroundFilterMenuItem type){
		if(root == null){
			return false;
		}
		EditBackgroundFilterMenuItem[] menuItems = EditBackgroundFilterMenuItem.values();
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
	 * Needs no root; an id outside the button array, such as an image id, gives null.
	 */
	public static EditBackgroundFilterMenuItem getEnumById(int id){
		EditBackgroundFilterMenuItem[] menuItems = EditBackgroundFilterMenuItem.values();
		for(int index=0;index < sEditMenuButtonArrayId.length;index++){
			if(sEditMenuButtonArrayId[index] == id){
				return menuItems[index];
			}
		}
		return null;
	}

}
