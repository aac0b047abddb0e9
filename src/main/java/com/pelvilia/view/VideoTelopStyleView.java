/*
 * Row of four image buttons, one per text style. Button i in sStylMenuId is paired with
 * styleTypeList[i], so both arrays must keep the same length and order. A tap only reports its
 * style to the listener and does not change the highlight; the highlight changes only through
 * setSelectedTextStyle.
 */
package com.pelvilia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.calnotor.R;
import com.calnotor.model.TextStamp;

/**
 * テロップのスタイル選択メニュー
 *
 */
public class VideoTelopStyleView extends LinearLayout {

    public interface OnTelopStyleClickListener {
        void onTelopStyleChanged(TextStamp.TextStyle type);
    }

    /**
     * Null until it is set, and taps made before then are dropped.
     */
    public OnTelopStyleClickListener mOnTelopStyleClickListener;

    private TextStamp.TextStyle[] styleTypeList = {
            TextStamp.TextStyle.NORMAL,
            TextStamp.TextStyle.BOX,
            TextStamp.TextStyle.BOX_TRANSLUCENT,
            TextStamp.TextStyle.NEON
    };

    /**
     * Static and shared by every instance. Its entries line up by index with styleTypeList, so
     * style_square_btn at index 1 reports BOX.
     */
    private static int[] sStylMenuId = {
            R.id.style_normal_btn, R.id.style_square_btn, R.id.style_alpha_square_btn,
            R.id.style_neon_btn
    };

    public VideoTelopStyleView(Context context) {
        super(context);
        initView();
    }

    public VideoTelopStyleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VideoTelopStyleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setOnTelopStyleClickListener(OnTelopStyleClickListener onTelopStyleClickListener) {
        this.mOnTelopStyleClickListener = onTelopStyleClickListener;
    }


    private void initView() {
        // 文字の選択肢を設定
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View stylesView = inflater.inflate(R.layout.video_telop_style_menu, this);

        for (int i = 0; i < sStylMenuId.length; i++) {
            // The loop index is copied to a final local so that each anonymous listener keeps its
            // own iteration's value.
            final int styleIndex = i;
            ImageButton styleButton = stylesView.findViewById(sStylMenuId[i]);
            styleButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnTelopStyleClickListener != null) {
                        mOnTelopStyleClickListener.onTelopStyleChanged(styleTypeList[styleIndex]);
                    }

                }
            });
        }
    }


    // 選択状態を外部から設定する
    public void setSelectedTextStyle(TextStamp.TextStyle style) {
        // When style is in the list, exactly one button ends up selected. A null style or one
        // missing from the list matches none, so every button is cleared.
        for (int i = 0; i < sStylMenuId.length; i++) {
            ImageButton styleButton = findViewById(sStylMenuId[i]);
            if (style == styleTypeList[i]) {
                styleButton.setSelected(true);
            } else {
                styleButton.setSelected(false);
            }
        }
    }
}
