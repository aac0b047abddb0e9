/*
 * A settings row that inflates its layout into itself, copies the settingTitle XML attribute onto
 * the button and starts with the badge hidden. showCountIcon writes the number into the badge and
 * shows it; hideCountIcon sets the badge to GONE so it takes no space.
 */
package com.calnotor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnotor.R;

/**
 * One row of the settings list: a full-width button titled by the settingTitle attribute, with a
 * badge that shows a count (unread news).
 */
public class SettingListView extends RelativeLayout {

    private final TextView mCountIcon;

    public SettingListView(Context context) {
        this(context, null);
    }

    public SettingListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.view_setting_list, this, true);
        mCountIcon = findViewById(R.id.count_icon);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingListView);
            CharSequence title = a.getText(R.styleable.SettingListView_settingTitle);
            a.recycle();
            // When the attribute is absent, the button keeps the text from the layout.
            if (title != null) {
                ((Button) findViewById(R.id.button)).setText(title);
            }
        }
        hideCountIcon();
    }

    /**
     * Any count, including 0, is shown as text; only hideCountIcon removes the badge.
     */
    public void showCountIcon(int count) {
        mCountIcon.setText(String.valueOf(count));
        mCountIcon.setVisibility(View.VISIBLE);
    }

    public void hideCountIcon() {
        mCountIcon.setVisibility(View.GONE);
    }
}
