/*
 * Inflates a toolbar with play/pause, undo, redo and fullscreen buttons, and forwards each click
 * to an optional listener. The host drives what is shown. setPlayButtonMode swaps the play and
 * pause icons. updateUndoRedoButtonState reads the shared TelopEditHistoryStack instance, then
 * dims and disables whichever of undo and redo has nothing to apply. Nothing in this class calls
 * those two methods, so the host must call them after playback or history changes.
 */
package com.pelvilia.view;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.calnotor.R;
import com.pelvilia.model.telop.TelopEditHistoryStack;

public class VideoTelopToolBarView extends LinearLayout {

    /**
     * The host implements this to act on button taps; the view itself only forwards them.
     */
    public interface VideoTelopToolBarViewListener {
        // アンドゥがクリックされた
        void onClickUndo();
        // リドゥがクリックされた
        void onClickRedo();
        // フルスクリーンボタンがクリックされた
        void onClickFullScreen();

        // プレイボタンが選択された
        void onClickPlay();
    }

    /**
     * May be null; clicks are then dropped, because each handler checks for null.
     */
    private VideoTelopToolBarViewListener mListener;

    public VideoTelopToolBarView(Context context) {
        super(context);

        initView(context);
    }

    public VideoTelopToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public VideoTelopToolBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(getContext()).inflate(R.layout.video_telop_tool_bar, this);

        // プレイ
        ImageButton imageButton = (ImageButton)findViewById(R.id.play_pause_button);
        // The same imageButton variable is reused for each button; each listener is bound to the
        // button found just before it.
        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onClickPlay();
                }
            }
        });


        // アンドゥ
        imageButton = (ImageButton)findViewById(R.id.undo_button);
        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onClickUndo();
                }
            }
        });

        // リドゥ
        imageButton = (ImageButton)findViewById(R.id.redo_button);
        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onClickRedo();
                }
            }
        });

        // フル
        imageButton = (ImageButton)findViewById(R.id.fullscreen_button);
        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onClickFullScreen();
                }
            }
        });
    }

    public void setVideoTelopToolBarViewListener(VideoTelopToolBarViewListener listener) {
        mListener = listener;
    }

    /**
     * 再生モードに設定
     *
     * @param isPlay 再生中ならtrue
     */
    public void setPlayButtonMode(boolean isPlay) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.play_pause_button);
        // The icon shows the action a tap would take: while playing, the pause icon is shown.
        if (isPlay) {
            imageButton.setImageResource(R.mipmap.icon_mv_cont_pouse);
        }
        else {
            imageButton.setImageResource(R.mipmap.icon_mv_cont_play);
        }
    }

    /**
     * undo-redo button状態更新
     */
    public void updateUndoRedoButtonState() {
        ImageButton undoButton = (ImageButton)findViewById(R.id.undo_button);
        ImageButton redoButton = (ImageButton)findViewById(R.id.redo_button);
        // LightingColorFilter multiplies each RGB channel by the first colour and adds the second.
        // 0xFF444444 scales every channel to 0x44/0xFF, about 27%, so the button looks dim.
        // 0xFFFFFFFF leaves the colours unchanged, and the zero add colour changes nothing.
        if (TelopEditHistoryStack.getInstance().isUndoEmpty()) {
            // 情報がない
            undoButton.setColorFilter(new LightingColorFilter(0xFF444444, 0x000000));
            // A disabled button gets no clicks, so onClickUndo is never sent while the undo
            // history is empty.
            undoButton.setEnabled(false);
        }
        else {
            // 情報がある状態
            undoButton.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0x000000));
            undoButton.setEnabled(true);
        }
        if (TelopEditHistoryStack.getInstance().isRedoEmpty()) {
            // 情報がない
            redoButton.setColorFilter(new LightingColorFilter(0xFF444444, 0x000000));
            // Same rule as undo: with no redo history, the button is dimmed and taps are not
            // forwarded.
            redoButton.setEnabled(false);
        }
        else {
            // 情報がある状態
            redoButton.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0x000000));
            redoButton.setEnabled(true);
        }
    }
}
