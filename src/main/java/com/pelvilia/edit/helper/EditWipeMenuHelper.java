/*
 * Maps five wipe menu entries, each made of a button, an image and a text view inside a container,
 * to WipeType values by position. The four parallel arrays share one index, and
 * sVideoWipeTypeList, not WipeType's declaration order, fixes which type sits at each position.
 * Callers attach one click listener to every button, turn a clicked id back into a type with
 * getImageWipeTypeById, and then set or read selection on that entry or on all entries. Methods
 * that take a container return false for a null container, and the view-touching ones return false
 * at the first view the layout lacks.
 */
package com.pelvilia.edit.helper;

import android.view.View;

import com.calnotor.R;
import com.pelvilia.model.WipeType;

public class EditWipeMenuHelper {
    /**
     * Button ids. Index i here must describe the same entry as index i in the image, text and type
     * arrays.
     */
    static int[] sEditMenuButtonArrayId ={
            R.id.none_button,
            R.id.square_button,
            R.id.ratio_button,
            R.id.oval_button,
            R.id.round_button
    };
    /**
     * Image ids, aligned by index with the buttons.
     */
    static int[] sEditMenuImageArrayId ={
            R.id.none_image,
            R.id.square_image,
            R.id.ratio_image,
            R.id.oval_image,
            R.id.round_image
    };
    /**
     * Text ids, aligned by index with the buttons; they are selected together with the button and
     * image so all three render the same state.
     */
    static int[] sEditMenuTextArrayId ={
            R.id.none_text,
            R.id.square_text,
            R.id.ratio_text,
            R.id.oval_text,
            R.id.round_text
    };
    /**
     * The type at each index. Lookups search this list, so adding a WipeType value needs a
     * matching id in each of the three id arrays at the same position.
     */
    static WipeType[] sVideoWipeTypeList = {
            WipeType.NONE,
            WipeType.SQUARE,
            WipeType.RATIO32,
            WipeType.OVAL,
            WipeType.ROUND
    };
    /**
     * Returns false at the first missing button; buttons already passed keep the listener.
     */
    public static boolean setOnClickListener(View containerView, View.OnClickListener clickListener) {
        if (containerView == null)
            return false;

        for (int buttonId : sEditMenuButtonArrayId) {
            View button = containerView.findViewById(buttonId);
            if (button == null)
                return false;
            button.setOnClickListener(clickListener);
        }
        return true;
    }

    /**
     * Sets button, image and text in that order. A missing view returns false right away, leaving
     * any views earlier in that order already changed; an unmatched or null type returns false
     * with nothing changed.
     */
    public static boolean setSelected(View containerView, WipeType wipeType, boolean isSelected) {
        if (containerView == null)
            return false;

        for (int i = 0; i < sVideoWipeTypeList.length; i++) {
            if (sVideoWipeTypeList[i].equals(wipeType)) {
                View button = containerView.findViewById(sEditMenuButtonArrayId[i]);
                if (button == null)
                    return false;
                button.setSelected(isSelected);
                View image = containerView.findViewById(sEditMenuImageArrayId[i]);
                if (image == null)
                    return false;
                image.setSelected(isSelected);
                View text = containerView.findViewById(sEditMenuTextArrayId[i]);
                if (text == null)
                    return false;
                text.setSelected(isSelected);
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the state entry by entry. The first missing view returns false, so entries before
     * it, and earlier views of the failing entry, stay changed.
     */
    public static boolean setSelectedAll(View containerView, boolean isSelected) {
        if (containerView == null)
            return false;

        for (int i = 0; i < sEditMenuButtonArrayId.length; i++) {
            View button = containerView.findViewById(sEditMenuButtonArrayId[i]);
            if (button == null)
                return false;
            button.setSelected(isSelected);
            View image = containerView.findViewById(sEditMenuImageArrayId[i]);
            if (image == null)
                return false;
            image.setSelected(isSelected);
            View text = containerView.findViewById(sEditMenuTextArrayId[i]);
            if (text == null)
                return false;
            text.setSelected(isSelected);
        }
        return true;
    }

    /**
     * Only the button's selected state is read, not the image or the text. A null container, an
     * unmatched type or a missing button all yield false.
     */
    public static boolean getSelected(View containerView, WipeType wipeType) {
        if (containerView == null)
            return false;

        for (int i = 0; i < sVideoWipeTypeList.length; i++) {
            if (sVideoWipeTypeList[i].equals(wipeType)) {
                View button = containerView.findViewById(sEditMenuButtonArrayId[i]);
                if (button == null)
                    return false;
                return button.isSelected();
            }
        }
        return false;
    }

    /**
     * Looks up the button id's index and returns the type at that index, or null when the id is
     * not one of the five buttons. No view lookup is involved.
     */
    public static WipeType getImageWipeTypeById(int id) {
        for (int i = 0; i < sEditMenuButtonArrayId.length; i++) {
            if (sEditMenuButtonArrayId[i] == id) {
                return sVideoWipeTypeList[i];
            }
        }
        return null;

    }

}
