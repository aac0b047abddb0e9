/*
 * Three image buttons for left, center and right alignment, each paired by index with
 * textAlignmentList. A tap forwards its alignment to the listener; for example, the center button
 * at index 1 reports CENTER. The highlight changes only when setSelectedTextAlignment is called
 * from outside.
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
 * テロップのアライメントメニュー
 *
 */
public class VideoTelopTextAlignment extends LinearLayout {

    public interface OnTextAlignmentClickListener {
        void onTextAlignmentChanged(TextStamp.TextAlignment align);
    }

    /**
     * Null until it is set, and taps made before then are dropped.
     */
    public OnTextAlignmentClickListener mOnTextAlignmentClickListener;

    private TextStamp.TextAlignment[] textAlignmentList = {
            TextStamp.TextAlignment.LEFT,
            TextStamp.TextAlignment.CENTER,
            TextStamp.TextAlignment.RIGHT
    };

    /**
     * Static and shared by every instance; the order must match textAlignmentList.
     */
    private static int[] sTextAlignmentMenuId = {
            R.id.text_alignment_left, R.id.text_alignment_center, R.id.text_alignment_right
    };

    public VideoTelopTextAlignment(Context context) {
        super(context);
        initView();
    }

    public VideoTelopTextAlignment(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VideoTelopTextAlignment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setOnTextAlignmentClickListener(OnTextAlignmentClickListener onTextAlignmentClickListener) {
        this.mOnTextAlignmentClickListener = onTextAlignmentClickListener;
    }

    private void initView() {
        // 選択肢を設定
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View stylesView = inflater.inflate(R.layout.video_telop_text_alignment, this);

        for(int i = 0; i < sTextAlignmentMenuId.length; i++) {
            // The index is copied to a final local so that each anonymous listener keeps its own
            // button's alignment.
            final int alignmentIndex = i;
            ImageButton aligmentButton = stylesView.findViewById(sTextAlignmentMenuId[i]);
            aligmentButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnTextAlignmentClickListener != null) {
                        mOnTextAlignmentClickListener.onTextAlignmentChanged(textAlignmentList[alignmentIndex]);
                    }
                }
            });
        }
    }

    // 選択状態を外部から設定する
    public void setSelectedTextAlignment(TextStamp.TextAlignment alignment){
        // For RIGHT only index 2 is selected. A null or unlisted alignment matches no entry, so
        // every button is cleared.
        for(int i = 0; i < sTextAlignmentMenuId.length; i++) {
            ImageButton aligmentButton = findViewById(sTextAlignmentMenuId[i]);
            if(alignment == textAlignmentList[i]) {
                aligmentButton.setSelected(true);
            }
            else {
                aligmentButton.setSelected(false);
            }
        }
    }
}
