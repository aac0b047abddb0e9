package com.calnotor.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnotor.R;

/**
 * One share target in the share bar: an icon over its name, both inside the share_button that
 * the screen listens on.
 */
public class ShareMenuView extends LinearLayout {

    public ShareMenuView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_share_menu, this, true);
    }

    public void setMenuText(String text) {
        ((TextView) findViewById(R.id.share_icon_text)).setText(text);
    }

    public void setMenuIcon(int resId) {
        ((ImageView) findViewById(R.id.share_icon)).setImageResource(resId);
    }
}
