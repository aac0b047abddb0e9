/*
 * Maps two trim menu entries, each a button plus an image inside a container view, to
 * VideoTrimType values purely by position. Index i of VideoTrimType.values() pairs with the i-th
 * button id and the i-th image id, so the enum's declaration order and both id arrays must stay
 * aligned. Callers attach one shared click listener to every button, turn a clicked button's id
 * back into a type with getEnumById, and then toggle or read the selected state. Methods that take
 * a container return false for a null container, and most of them also return false when a view is
 * missing from the layout.
 */
package com.pelvilia.edit.helper;

import android.view.View;

import com.calnotor.R;
import com.pelvilia.model.VideoTrimType;

public class EditVideoTrimMenuHelper {
    /**
     * Button ids in the same order as VideoTrimType.values(). getEnumById indexes the enum with a
     * position in this array, so reordering one side without the other maps clicks to the wrong
     * type.
     */
    static int[] sEditMenuButtonArrayId ={
            R.id.trimming_switch_button,
            R.id.cut_switch_button
    };
    /**
     * Image ids at the same indices as the buttons. The selection methods read it with an index
     * found in the enum, never by searching it.
     */
    static int[] sEditMenuImageArrayId ={
            R.id.trimming_switch_image,
            R.id.cut_switch_image
    };
    /**
     * Stops at the first id the container does not hold and returns false; buttons earlier in the
     * array keep the listener already set.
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
     * Sets button and image of the matching entry. A null container, a type not found or a
     * missing view returns false, and a button set before a missing image stays changed.
     */
    public static boolean setSelected(View containerView, VideoTrimType videoTrimType, boolean isSelected) {
        if (containerView == null)
            return false;

        // The matched type's position in values() is the index into both id arrays. A null type
        // matches nothing, so the loop ends and false is returned.
        VideoTrimType[] videoWiptTypes = VideoTrimType.values();
        for (int i = 0; i < videoWiptTypes.length; i++) {
            if (videoWiptTypes[i].equals(videoTrimType)) {
                View button = containerView.findViewById(sEditMenuButtonArrayId[i]);
                if (button == null)
                    return false;
                button.setSelected(isSelected);
                View image = containerView.findViewById(sEditMenuImageArrayId[i]);
                if (image == null)
                    return false;
                image.setSelected(isSelected);
                return true;
            }
        }
        return false;
    }

    /**
     * Walks by the button array's length, handling the button and then the image at each index.
     * The first missing view returns false and leaves earlier entries already changed.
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
        }
        return true;
    }

    /**
     * Reports only the button's state; the image is not consulted. A null container, an unmatched
     * type or a missing button also give false, which callers cannot tell apart from "not
     * selected".
     */
    public static boolean getSelected(View containerView, VideoTrimType videoTrimType) {
        if (containerView == null)
            return false;

        VideoTrimType[] videoWiptTypes = VideoTrimType.values();
        for (int i = 0; i < videoWiptTypes.length; i++) {
            if (videoWiptTypes[i].equals(videoTrimType)) {
                View button = containerView.findViewById(sEditMenuButtonArrayId[i]);
                if (button == null)
                    return false;
                return button.isSelected();
            }
        }
        return false;
    }

    /**
     * Needs no container: it searches the button id array and returns the enum value at the same
     * index, or null for an id that is not a trim button.
     */
    public static VideoTrimType getEnumById(int id) {
        VideoTrimType[] videoTrimTypes = VideoTrimType.values();
        for (int i = 0; i < sEditMenuButtonArrayId.length; i++) {
            if (sEditMenuButtonArrayId[i] == id) {
                return videoTrimTypes[i];
            }
        }
        return null;

    }

}
