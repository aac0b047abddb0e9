/*
 * Tab bar of six image buttons, where the ID at index i in sEditMenuId is paired with
 * menuItemList[i]. The same pairing is used to report taps and, through getMenuButton, to find a
 * button from a TelopMenuItem. A tap only reports its item and leaves the button's look unchanged.
 * The host controls the look: setDisabledAll greys out every button, and then setMenuButtonEnabled
 * or setMenuButtonSelected turns buttons back on one at a time.
 */
package com.pelvilia.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.calnotor.R;

import java.util.Arrays;

/**
 * テロップのTABボタン
 *
 */
public class VideoTelopTabMenuView extends FrameLayout {

    public interface OnTabMenuClickListener {
        void onTelopMenuChanged(TelopMenuItem type);
    }

    /**
     * Null until it is set, and taps made before then are dropped.
     */
    public OnTabMenuClickListener mOnTabMenuClickListener;

    public void setOnTabMenuClickListener(OnTabMenuClickListener onTabMenuClickListener) {
        this.mOnTabMenuClickListener = onTabMenuClickListener;
    }

    public enum TelopMenuItem {
        TEXT_INPUT, STYLE_EDIT, COLOR_EDIT, TELOP_COPY, TELOP_DIVIDE, CONFIRM
    }

    /**
     * Order must match sEditMenuId; for example, CONFIRM at index 5 pairs with confirm_button.
     */
    private TelopMenuItem[] menuItemList = {
            TelopMenuItem.TEXT_INPUT,
            TelopMenuItem.STYLE_EDIT,
            TelopMenuItem.COLOR_EDIT,
            TelopMenuItem.TELOP_COPY,
            TelopMenuItem.TELOP_DIVIDE,
            TelopMenuItem.CONFIRM
    };

    private static int[] sEditMenuId =
            {R.id.telop_edit_btn,
                    R.id.font_style_edit_btn,
                    R.id.color_edit_btn,
                    R.id.telop_copy_btn,
                    R.id.telop_divide_btn,
                    R.id.confirm_button
            };

    public VideoTelopTabMenuView(Context context) {
        super(context);
        // Instance field initializers run after super() returns and before this line, so
        // menuItemList is already filled when initView receives it.
        initView(menuItemList);
    }

    public VideoTelopTabMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(menuItemList);
    }

    public VideoTelopTabMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(menuItemList);
    }

    private void initView(final TelopMenuItem[] menuItemList) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View menuView = inflater.inflate(R.layout.video_telop_tab_menu, this);
        for (int i = 0; i < sEditMenuId.length; i++) {
            final int itemIndex = i;
            ImageButton iButton = menuView.findViewById(sEditMenuId[i]);
            iButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnTabMenuClickListener != null) {
                        TelopMenuItem item = menuItemList[itemIndex];
                        mOnTabMenuClickListener.onTelopMenuChanged(item);
                    }
                }
            });
        }
    }

    public void setDisabledAll() {
        for (int i = 0; i < sEditMenuId.length; i++) {
            ImageButton iButton = findViewById(sEditMenuId[i]);
            // The dark gray filter gives the disabled look, and clearing the selection ensures no
            // greyed button stays highlighted.
            iButton.setColorFilter(Color.DKGRAY);
            iButton.setEnabled(false);
            iButton.setSelected(false);
        }
    }

    public void setMenuButtonEnabled(TelopMenuItem item, boolean enabled) {
        ImageButton menuButton = getMenuButton(item);
        // The selection is cleared in both cases. An enabled button loses its gray filter, and a
        // disabled one gets it.
        menuButton.setSelected(false);
        menuButton.setEnabled(enabled);
        if (enabled) {
            menuButton.setColorFilter(null);
        } else {
            menuButton.setColorFilter(Color.DKGRAY);
        }
    }

    public void setMenuButtonSelected(TelopMenuItem item, boolean selected) {
        // Either value of selected also enables the button and removes the gray filter, so a
        // button disabled earlier becomes clickable again even when selected is false.
        ImageButton menuButton = getMenuButton(item);
        menuButton.setSelected(selected);
        menuButton.setEnabled(true);
        menuButton.setColorFilter(null);
    }

    private ImageButton getMenuButton(TelopMenuItem item) {
        // Every TelopMenuItem value is in the list, so i falls in 0 to 5. A null item gives -1,
        // and indexing the array with it throws ArrayIndexOutOfBoundsException.
        int i = Arrays.asList(menuItemList).indexOf(item);
        return findViewById(sEditMenuId[i]);
    }

}
