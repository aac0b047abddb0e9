/*
 * Gathers four sub-menus (style, font, alignment and spacing) into one panel and registers itself
 * as the listener of each. Every change is re-sent through VideoTelopEditStyleViewListener with
 * this view as the first argument. setTelop pushes a Telop's style, typeface, alignment and
 * spacing into the sub-views, and the four callbacks carry user changes back out. The sub-view
 * listeners are wired once in initView, so only the outer listener is replaced later.
 */
package com.pelvilia.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.calnotor.R;
import com.calnotor.model.TextStamp;
import com.pelvilia.model.Telop;

/**
 * テロップの編集メニュー
 * ・スタイル
 * ・フォント
 * ・テキストアライメント
 * ・文字間隔
 *
 */
public class VideoTelopEditStyleView extends LinearLayout implements
        VideoTelopStyleView.OnTelopStyleClickListener,
        VideoTelopFontView.OnFontTypeClickListener,
        VideoTelopTextAlignment.OnTextAlignmentClickListener,
        VideoTelopTextSpacingView.VideoTelopTextSpacingViewListener {

    /**
     * Each callback passes this panel as v, so a host that uses several panels can tell which one
     * fired.
     */
    public interface VideoTelopEditStyleViewListener {
        void onTelopStyleChanged(VideoTelopEditStyleView v, TextStamp.TextStyle style);
        void onTelopFontTypeChanged(VideoTelopEditStyleView v, Typeface font);
        void onTelopTextAlignmentChanged(VideoTelopEditStyleView v, TextStamp.TextAlignment aligment);
        /**
         * spaceType, newSpace and callFromUser arrive exactly as the spacing view reported them.
         */
        void onTelopTextSpaceChanged(VideoTelopEditStyleView v, int spaceType, int newSpace, boolean callFromUser);
    }

    /**
     * Null until setListener is called; each callback below checks for null, so events that arrive
     * earlier are dropped.
     */
    VideoTelopEditStyleViewListener listener;

    VideoTelopStyleView videoTelopStyleView;
    VideoTelopFontView videoTelopFontView;
    VideoTelopTextAlignment videoTelopTextAlignment;
    VideoTelopTextSpacingView videoTelopTextSpacingView;


    public VideoTelopEditStyleView(Context context) {
        super(context);
        initView();
    }

    public VideoTelopEditStyleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VideoTelopEditStyleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // 文字の選択肢を設定
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this panel as the root returns the panel itself, so view.findViewById
        // searches the children that were just added.
        View view = inflater.inflate(R.layout.video_telop_edit_style, this);

        videoTelopStyleView = view.findViewById(R.id.telop_style);
        videoTelopStyleView.setOnTelopStyleClickListener(this);

        videoTelopFontView = view.findViewById(R.id.edit_font_type);
        videoTelopFontView.setOnFontTypeClickListener(this);

        videoTelopTextAlignment = view.findViewById(R.id.telop_text_alignment);
        videoTelopTextAlignment.setOnTextAlignmentClickListener(this);

        videoTelopTextSpacingView = view.findViewById(R.id.telop_text_spacing);
        videoTelopTextSpacingView.setListener(this);

    }

    public void setListener(VideoTelopEditStyleViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTelopStyleChanged(TextStamp.TextStyle style) {
        // The sub-view reports only the style, and this method adds the panel as the source before
        // passing it on.
        if(listener != null) listener.onTelopStyleChanged(this, style);
    }

    @Override
    public void onFontTypeChanged(Typeface type) {
        if(listener != null) listener.onTelopFontTypeChanged(this, type);
    }

    @Override
    public void onTextAlignmentChanged(TextStamp.TextAlignment alignment) {
        if(listener != null) listener.onTelopTextAlignmentChanged(this, alignment);
    }

    @Override
    public void onTextSpaceChanged(int spaceType, int newSpace, boolean callFromUser) {
        // The arguments are passed through unchanged, including callFromUser.
        if(listener != null) listener.onTelopTextSpaceChanged(this, spaceType, newSpace, callFromUser);
    }

    // 選択状態を外部から設定する
    public void setSelectedTextStyle(TextStamp.TextStyle style){
        videoTelopStyleView.setSelectedTextStyle(style);
    }

    public void setSelectedFont(Typeface font){
        videoTelopFontView.setSelectedFont(font);
    }

    public void setSelectedTextAlignment(TextStamp.TextAlignment ta){
        videoTelopTextAlignment.setSelectedTextAlignment(ta);
    }

    public void setTextSpace(int space) {
        videoTelopTextSpacingView.setTextSpace(space);
    }

    /**
     * telop must not be null, because each getter is called on it directly. Each of the four calls
     * updates a different sub-view, so their order does not matter here.
     */
    public void setTelop(Telop telop){
        setSelectedTextStyle(telop.getTextStyle());
        setSelectedFont(telop.getTypeface());
        setSelectedTextAlignment(telop.getTextAlignment());
        setTextSpace(telop.getTextSpace());

    }

}
