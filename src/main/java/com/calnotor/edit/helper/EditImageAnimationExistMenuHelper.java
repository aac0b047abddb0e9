/*
 * Controls a two-choice toggle whose buttons and text labels are found under a root view by
 * resource id. Buttons, labels and enum constants line up by position: index 0 pairs the absence
 * button and text with EDIT_IMAGE, and index 1 pairs the presence button and text with
 * EDIT_ANIMATION. Clicks arrive through the shared listener, getEnumById turns the clicked id into
 * a constant, and the setters then mark the chosen pair.
 */
package com.calnotor.edit.helper;

import android.view.View;

import com.calnotor.R;

public class EditImageAnimationExistMenuHelper {

	/**
	 * Button ids whose order must match both the label array and the enum declaration order.
	 */
	static int[] sEditMenuButtonArrayId = {
			R.id.animation_absence_button,		//ANIMATION ABSENCE
			R.id.animation_presence_button		//ANIMATION PRESENCE
		};

	static int[] sEditMenuImageArrayId = {
			R.id.animation_absence_text,		//ANIMATION ABSENCE
			R.id.animation_presence_text		//ANIMATION PRESENCE
	};

	/**
	 * Declaration order matters because values() indexes are used to pick from both id arrays.
	 */
	public enum EditImageAnimationExistMenuItem {
		EDIT_IMAGE,
		EDIT_ANIMATION,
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
	 * Changes the button first and then its label; if the label is missing the method returns
	 * false with the button already changed.
	 */
	public static boolean setSelected(final View root, EditImageAnimationExistMenuItem type, boolean flag){
		if(root == null){
			return false;
		}
		EditImageAnimationExistMenuItem[] menuItems = EditImageAnimationExistMenuItem.values();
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
	 * Walks both pairs in order and stops at the first missing view, so a partial update is
	 * possible.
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
	 * Reads only the button's state; a null type matches no constant and yields false.
	 */
	public static boolean getSelected(final View root, EditImageAnimationExistMenuItem type){
		if(root == null){
			return false;
		}
		EditImageAnimationExistMenuItem[] menuItems = EditImageAnimationExistMenuItem.values();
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
	 * Indexes values() by the button's position, so R.id.animation_presence_button gives
	 * EDIT_ANIMATION; unknown ids give null.
	 */
	public static EditImageAnimationExistMenuItem getEnumById(int id){
		EditImageAnimationExistMenuItem[] menuItems = EditImageAnimationExistMenuItem.values();
		for(int index=0;index < sEditMenuButtonArrayId.length;index++){
			if(sEditMenuButtonArrayId[index] == id){
				return menuItems[index];
			}
		}
		return null;
	}

}
