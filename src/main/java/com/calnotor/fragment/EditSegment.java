/*
 * Fragment that shows a two-part toggle between the blur and erase brush modes and reports the
 * choice to its host activity through BrushModeProvider, where true means blur and false means
 * erase. onCreateView inflates the layout, sets the localized labels and takes the activity as the
 * provider. onStart attaches click handlers that change the mode only when it differs from the
 * current one. Each change also swaps the segment background, icons and text colors. The starting
 * look comes from the layout and is not synced with getMode().
 */
package com.calnotor.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnevo.util.LocalizationUtil;
import com.calnotor.R;
import com.calnotor.utils.FAUtil;

/**
 * A simple {@link Fragment} subclass.
 */
public class EditSegment extends Fragment {
    private LinearLayout mainLayoutView;
    private LinearLayout blurLayoutView;
    private LinearLayout eraseLayoutView;
    private ImageView blurImage;
    private ImageView eraseImage;
    private TextView blurText;
    private TextView eraseText;

    /**
     * Holds the host activity as provider from onCreateView until onDetach. The click handlers
     * dereference it without a null check.
     */
    private BrushModeProvider mBrushModeProvider;


    public EditSegment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_segment, container, false);

        mainLayoutView = (LinearLayout) view.findViewById(R.id.segment_blur);
        blurLayoutView = (LinearLayout) view.findViewById(R.id.blur_layout);
        eraseLayoutView = (LinearLayout) view.findViewById(R.id.erase_layout);
        blurImage = (ImageView) view.findViewById(R.id.blur_image);
        blurText = (TextView) view.findViewById(R.id.blur_text_segment);
        eraseImage = (ImageView) view.findViewById(R.id.erase_image);
        eraseText = (TextView) view.findViewById(R.id.erase_text_segment);
        // Label text comes from LocalizationUtil rather than from the layout's own strings, so
        // both labels are set in code on every inflate.
        blurText.setText(LocalizationUtil.getLocalizedResource(R.string.blur));
        eraseText.setText(LocalizationUtil.getLocalizedResource(R.string.erase));

        // This makes sure that the container activity has implemented BrushModeProvider
        mBrushModeProvider = (BrushModeProvider) getActivity();

        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity so that a detached fragment does not keep it.
        mBrushModeProvider = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Handlers are replaced on every onStart, so each start installs fresh listeners over the
        // same views.
        blurLayoutView.setClickable(true);
        blurLayoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is sent on every tap, even when blur is already active and
                // nothing else changes.
                FAUtil.sendEvent("pic_blur");

                // Acts only when erase mode is active, so tapping the highlighted blur segment
                // again leaves the mode and visuals unchanged.
                if (mBrushModeProvider.getMode() == false) {
                    mBrushModeProvider.setMode(true);
                    mainLayoutView.setBackgroundResource(R.drawable.segment_blur);
                    blurImage.setImageResource(R.drawable.icon_blur_active);
                    blurText.setTextColor(Color.WHITE);
                    eraseImage.setImageResource(R.drawable.icon_eraser);
                    eraseText.setTextColor(Color.BLACK);
                }
            }
        });

        eraseLayoutView.setClickable(true);
        eraseLayoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.sendEvent("pic_blurerase");

                // Mirrors the blur handler: it switches only from blur to erase and inverts which
                // icon is active and which label is white.
                if (mBrushModeProvider.getMode() == true) {
                    mBrushModeProvider.setMode(false);
                    mainLayoutView.setBackgroundResource(R.drawable.segment_erase);
                    blurImage.setImageResource(R.drawable.icon_blur);
                    blurText.setTextColor(Color.BLACK);
                    eraseImage.setImageResource(R.drawable.icon_eraser_active);
                    eraseText.setTextColor(Color.WHITE);
                }
            }
        });
    }

    /**
     * Implemented by the host activity. setMode(true) selects blur, setMode(false) selects erase,
     * and getMode() reports the current one.
     */
    public interface BrushModeProvider {
        void setMode(boolean mode);
        boolean getMode();
    }
}
