/*
 * Supplies the video edit main menu to MainMenuView as two parallel arrays, icons and menu items
 * in the same order, and adjusts each row as it is bound. Every row is enabled except the trim
 * entry, which is disabled when the editor's current duration is under 1000.
 */
package com.pelvilia.view;

import android.content.Context;
import android.util.AttributeSet;

import com.calnotor.R;
import com.calnotor.view.MainMenuView;
import com.pelvilia.edit.Editor;

public class VideoMainMenuView extends MainMenuView {
    /**
     * Entry i here is the icon for entry i of menuItemList, so both arrays must keep the same
     * order and length, eight here.
     */
    private int[] sVideoEditMenuIconArrayId = {
            R.drawable.selector_btn_edit_video_projection,
            R.drawable.selector_btn_edit_filter,
            R.drawable.selector_btn_edit_image_correction,
            R.drawable.selector_btn_edit_trim,
            R.drawable.selector_btn_edit_bgm,
            R.drawable.selector_btn_edit_video_wipe,
            R.drawable.selector_btn_edit_type_crop,
            R.mipmap.telop_normal_d
    };

    private MenuItem[] menuItemList = {
            MenuItem.PROJECTION,
            MenuItem.FILTER,
            MenuItem.IMAGE_CORRECT,
            MenuItem.VIDEO_TRIM,
            MenuItem.BGM,
            MenuItem.WIPE,
            MenuItem.CROP_SIZE,
            MenuItem.VIDEO_TELOP,
    };


    public VideoMainMenuView(Context context) {
        super(context);
        initView(context, sVideoEditMenuIconArrayId, menuItemList);
    }

    public VideoMainMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, sVideoEditMenuIconArrayId, menuItemList);
    }

    public VideoMainMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, sVideoEditMenuIconArrayId, menuItemList);
    }


    @Override
    protected void onBindedViewHolder(MainEditMenuAdapter.ViewHolder holder, MenuItem item) {
        // Enabling first means a holder disabled earlier for trim does not stay disabled when
        // rebound. For example, a duration of 999 disables trim, while 1000 keeps it enabled.
        holder.setEnabled(true);
        if (item == MenuItem.VIDEO_TRIM) {
            boolean enable = ((Editor.getEditor().getDuration()) >= 1000);
            if (!enable) {
                holder.setEnabled(false);
            }
        }
    }
}
