/*
 * Shows a dialog for choosing the sphere's background color, from either a fixed grid of palette
 * colors or three HSV sliders, and sends every change straight to the host activity through
 * OnFragmentInteractionListener so it is previewed live. newInstance packs the starting background
 * type and color into arguments, onCreate unpacks them into mRed, mGreen and mBlue, and
 * onCreateDialog builds both pages around that current color. mRed, mGreen, mBlue and mHsv hold
 * the shared current color: palette taps and slider moves update it, and page switches read it to
 * resync the other page. OK keeps the last color, while Cancel, Back or Search restore the
 * original background, and all three then call BackgroundEditState's dialogResult.
 */
package com.calnotor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.jalnevo.util.LocalizationUtil;
import com.calnotor.R;
import com.calnotor.edit.BackgroundEditState;
import com.calnotor.model.Projection;
import com.pelvilia.view.ColorPalletArrayAdapter;

import java.util.ArrayList;

public class ColorPickerDialogFragment extends DialogFragment {
    private static final String BGTYPE = "bgtype";
    private static final String COLOR = "color";
    /**
     * Number of rows in the palette grid; setPalletData divides the palette size by it to get the
     * column count, so 45 colors give 15 columns.
     */
    private static final int COLOR_PALLET_TABLE_ROW = 3;
    /**
     * Scale between HSV floats and integer SeekBar progress: hue degrees and the saturation and
     * value fractions are multiplied by 100, so saturation 0.45 becomes progress 45 and hue 180.5
     * becomes 18050.
     */
    private static final float HSV_VALUE = 100.0f;

    /**
     * Background type and color from when the dialog opened, never changed afterwards, so
     * cancelBackground can restore them.
     */
    private Projection.BackgroundType mOriginalBgType;
    private int mOriginalColor;
    private OnFragmentInteractionListener mListener;
    /**
     * Current color components; they start from the argument color and follow every palette tap or
     * slider move, and both pages are resynced from them.
     */
    private int mRed;
    private int mGreen;
    private int mBlue;

    private SeekBar mSeekBarH;
    private SeekBar mSeekBarS;
    private SeekBar mSeekBarV;
    /**
     * Working HSV values for the sliders in the layout Color.RGBToHSV and Color.HSVToColor use:
     * hue in degrees, saturation and value in 0..1.
     */
    private float mHsv[] = {0, 0, 0};

    private ImageView mLeftImage;
    private ImageView mRightImage;
    private TextView mLeftText;
    private TextView mRightText;
    private HorizontalScrollView mColorPallet;
    private TableLayout mSlider;
    private GridView mGridView;

    public ColorPickerDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param bgType 背景種別
     * @param color カラーモード時のRGB
     * @return A new instance of fragment ColorPickerDialogFragment.
     */
    public static ColorPickerDialogFragment newInstance(Projection.BackgroundType bgType, int color) {
        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
        Bundle args = new Bundle();
        // The enum is stored by its ordinal, so onCreate must decode it with fromOrdinal, and the
        // enum order must match between storing and reading.
        args.putInt(BGTYPE, bgType.ordinal());
        args.putInt(COLOR, color);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Arguments come from newInstance; mRed, mGreen and mBlue take only the RGB parts of
            // the stored color and drop its alpha byte.
            mOriginalBgType = Projection.BackgroundType.fromOrdinal(getArguments().getInt(BGTYPE));
            mOriginalColor = getArguments().getInt(COLOR);
            mRed = Color.red(mOriginalColor);
            mGreen = Color.green(mOriginalColor);
            mBlue = Color.blue(mOriginalColor);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.getActivity(), android.app.AlertDialog.THEME_HOLO_DARK);
        // AlertDialog用レイアウト設定
        LayoutInflater inflater =
                (LayoutInflater) this.getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fragment_color_picker_dialog,
                null);

        mGridView = (GridView)layout.findViewById(R.id.select_image_view);

        ArrayList<Integer> pallet = new ArrayList<>();
        // The grid has a fixed number of rows, so the returned column count sets both the grid's
        // column count and its width.
        int numColumns = setPalletData(pallet);

        float width = this.getResources().getDimension(R.dimen.edit_effect_pallet_width) + this.getResources().getDimension(R.dimen.gridview_column_space);
        float space = this.getResources().getDimension(R.dimen.gridview_column_space);
        // Each column takes one swatch width plus one spacing, with one extra spacing on each
        // side; with 15 columns the width is 15 × (swatch + space) + 2 × space, wider than the
        // screen so the HorizontalScrollView scrolls.
        LinearLayout.LayoutParams paramns = new LinearLayout.LayoutParams((int)((width * (float)numColumns) + space * 2), LinearLayout.LayoutParams.MATCH_PARENT);
        mGridView.setNumColumns(numColumns);
        mGridView.setLayoutParams(paramns);

        ColorPalletArrayAdapter colorPallet = new ColorPalletArrayAdapter(getActivity(), R.layout.color_picker_item, pallet, new ColorPalletArrayAdapter.OnColorChangeListener() {
            @Override
            public void onColorChanged(int rgb) {
                // Palette taps report a full color int; only its RGB parts are passed on, and this
                // also updates the current components.
                setBackgroundColor(Color.red(rgb), Color.green(rgb), Color.blue(rgb));
            }
        });
        mGridView.setAdapter(colorPallet);
        // Highlights the palette cell that matches the starting color.
        int checkItem = colorPallet.findGridViewItem(Color.rgb(mRed, mGreen, mBlue));
        mGridView.setItemChecked(checkItem, true);

        // カラーパレットとスライダーは切り替え
        mColorPallet = (HorizontalScrollView)layout.findViewById(R.id.select_image_color_pallet);
        mSlider = (TableLayout)layout.findViewById(R.id.select_image_color_slider);

        // The palette page is always shown first; the slider page may be switched to further down.
        mColorPallet.setVisibility(View.VISIBLE);
        mSlider.setVisibility(View.GONE);

        mLeftImage = (ImageView)layout.findViewById(R.id.select_left_image);
        mRightImage = (ImageView)layout.findViewById(R.id.select_right_image);
        mLeftText = (TextView)layout.findViewById(R.id.select_left_text);
        mRightText = (TextView)layout.findViewById(R.id.select_right_text);

        RelativeLayout left = (RelativeLayout)layout.findViewById(R.id.select_left_base);
        RelativeLayout right = (RelativeLayout)layout.findViewById(R.id.select_right_base);

        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                visibleColorPallet();
            }
        });
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                visibleColorSlider();
            }
        });
        // カラースライダーの色を設定
        android.graphics.Color.RGBToHSV(mRed, mGreen, mBlue, mHsv);

        mSeekBarH = (SeekBar)layout.findViewById(R.id.color_picker_slider_r);
        mSeekBarH.setProgress(HSVFloatToInt(mHsv[0]));
        // Hue progress spans 0 to 35900, that is 0 to 359 degrees in hundredths.
        mSeekBarH.setMax((int)(359 * HSV_VALUE));
        mSeekBarH.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are applied, because setProgress calls made by
                // visibleColorSlider also fire this callback and must not overwrite the color.
                if(fromUser) {
                    // Progress 18050 gives hue 180.5; updateColor then rebuilds mRed, mGreen and
                    // mBlue from all three HSV values, and the listener receives the new color.
                    mHsv[0] = HSVIntToFloat(progress);
                    updateColor();
                    setBackgroundColor(mRed, mGreen, mBlue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applies the final position once more when the drag ends.
                mHsv[0] = HSVIntToFloat(seekBar.getProgress());
                updateColor();
                setBackgroundColor(mRed, mGreen, mBlue);
            }
        });
        mSeekBarS = (SeekBar)layout.findViewById(R.id.color_picker_slider_g);
        mSeekBarS.setProgress(HSVFloatToInt(mHsv[1]));
        // Saturation and value progress run 0 to 100, the 0..1 fraction in hundredths.
        mSeekBarS.setMax((int)(1.0f * HSV_VALUE));
        mSeekBarS.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    mHsv[1] = HSVIntToFloat(progress);
                    updateColor();
                    setBackgroundColor(mRed, mGreen, mBlue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mHsv[1] = HSVIntToFloat(seekBar.getProgress());
                updateColor();
                setBackgroundColor(mRed, mGreen, mBlue);
            }
        });
        mSeekBarV = (SeekBar)layout.findViewById(R.id.color_picker_slider_b);
        mSeekBarV.setProgress(HSVFloatToInt(mHsv[2]));
        mSeekBarV.setMax((int)(1.0f * HSV_VALUE));
        mSeekBarV.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    mHsv[2] = HSVIntToFloat(progress);
                    updateColor();
                    setBackgroundColor(mRed, mGreen, mBlue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mHsv[2] = HSVIntToFloat(seekBar.getProgress());
                updateColor();
                setBackgroundColor(mRed, mGreen, mBlue);
            }
        });

        builder.setView(layout);
        builder.setPositiveButton(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK keeps whatever color was last sent to the listener; nothing is
                        // restored.
                        BackgroundEditState.getInstance().dialogResult();
                    }
                });
        builder.setNegativeButton(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Restores the original background before reporting the dialog result.
                        cancelBackground();
                        BackgroundEditState.getInstance().dialogResult();
                    }
                });
        builder.setMessage(LocalizationUtil.getLocalizedResource(R.string.projection_background_menu_color_title));
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Back and Search are consumed here so they take the same restore path as Cancel
                // rather than the dialog's default cancel.
                if (keyCode == KeyEvent.KEYCODE_BACK
                    || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    cancelBackground();
                    // キャンセルとして終了
                    dialog.dismiss();
                    BackgroundEditState.getInstance().dialogResult();
                    return true;
                }
                return false;
            }
        });
        Dialog dialog = builder.create();
        // With the dim flag cleared, the activity behind stays at full brightness while each
        // change is previewed on it.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Touches outside do not close the dialog, so it ends only through OK, Cancel, Back or
        // Search, and each of these calls dialogResult.
        dialog.setCanceledOnTouchOutside(false);

        // When the lookup result is at or past the palette size, the starting color is treated as
        // absent from the palette, and the slider page opens instead.
        if (checkItem >= colorPallet.getCount()) {
            visibleColorSlider();
        }

        // Sends the starting color to the listener once so the preview and the stored components
        // agree from the start.
        setBackgroundColor(mRed, mGreen, mBlue);
        return dialog;
    }

    /**
     * Switches to the palette page only while it is hidden, swapping the tab images and text
     * colors, then re-selects the grid cell for a color the sliders may have changed.
     */
    void visibleColorPallet(){
        // 非表示の時は切り替え
        if(mColorPallet.getVisibility() == View.GONE){
            mLeftImage.setVisibility(View.VISIBLE);
            mRightImage.setVisibility(View.INVISIBLE);
            mLeftText.setTextColor(getResources().getColor(R.color.edit_main_bar_text));
            mRightText.setTextColor(getResources().getColor(R.color.edit_effect_menu_button_text));
            mColorPallet.setVisibility(View.VISIBLE);
            mSlider.setVisibility(View.GONE);
            // スクロールを修正する
            ColorPalletArrayAdapter colorPallet = (ColorPalletArrayAdapter)mGridView.getAdapter();
            int checkItem = colorPallet.findGridViewItem(Color.rgb(mRed, mGreen, mBlue));
            mGridView.setItemChecked(checkItem, true);
        }
    }

    /**
     * Switches to the slider page only while the palette is showing; the sliders are reloaded from
     * the current RGB because palette taps update mRed, mGreen and mBlue but not mHsv.
     */
    void visibleColorSlider(){
        // 非表示の時は切り替え
        if(mColorPallet.getVisibility() == View.VISIBLE){
            mLeftImage.setVisibility(View.INVISIBLE);
            mRightImage.setVisibility(View.VISIBLE);
            mLeftText.setTextColor(getResources().getColor(R.color.edit_effect_menu_button_text));
            mRightText.setTextColor(getResources().getColor(R.color.edit_main_bar_text));
            mColorPallet.setVisibility(View.GONE);
            mSlider.setVisibility(View.VISIBLE);

            // The conversion back from RGB can land slightly off, and truncation to progress drops
            // a little more, so a saturation of 0.456 shows as 45.
            android.graphics.Color.RGBToHSV(mRed, mGreen, mBlue, mHsv);
            mSeekBarH.setProgress(HSVFloatToInt(mHsv[0]));
            mSeekBarS.setProgress(HSVFloatToInt(mHsv[1]));
            mSeekBarV.setProgress(HSVFloatToInt(mHsv[2]));
        }
    }

    private void cancelBackground() {
        // Restores what the dialog opened with: the original color, the image background, or a
        // reset to the default for any other type.
        switch (mOriginalBgType) {
            case COLOR:
                setBackgroundColor(Color.red(mOriginalColor), Color.green(mOriginalColor), Color.blue(mOriginalColor));
                break;
            case IMAGE:
                setBackgroundImage();
                break;
            default:
                resetSphereBackground();
                break;
        }
    }

    /**
     * カラーピッカーでの設定颯体表面の塗りつぶし色変更
     */
    public void setBackgroundColor(int r, int g, int b) {
        // The preview call and the stored components both depend on a listener; without one, this
        // method leaves everything unchanged.
        if(mListener != null) {
            mListener.setSphereBackgroundColor(r, g, b);
            mRed = r;
            mGreen = g;
            mBlue = b;
        }
    }
    /**
     * カメラロールからの設定颯体表面の画像に変更
     */
    public void setBackgroundImage() {
        // Does nothing when no activity listener is attached.
        if(mListener != null)
            mListener.setSphereBackgroundImage();
    }
    /**
     * 設定颯体表面のデフォルト設定に変更
     */
    public void resetSphereBackground() {
        // Does nothing when no activity listener is attached.
        if(mListener != null)
            mListener.resetSphereBackground();
    }

    /**
     * Rebuilds the RGB components from mHsv; HSVToColor returns an opaque color, and its alpha is
     * not kept.
     */
    private void updateColor(){
        int color = Color.HSVToColor(mHsv);
        mRed = Color.red(color);
        mGreen = Color.green(color);
        mBlue = Color.blue(color);
    }

    /**
     * Fills the caller's list with fixed ARGB swatch colors in grid order and returns the column
     * count for COLOR_PALLET_TABLE_ROW rows; integer division would drop a partial last column if
     * the count were not a multiple of 3.
     */
    private int setPalletData(ArrayList<Integer> pallet){
        pallet.add(-1);
        pallet.add(-10329502);
        pallet.add(-769226);
        pallet.add(-1499549);
        pallet.add(-6543440);
        pallet.add(-12627531);
        pallet.add(-14575885);
        pallet.add(-16728876);
        pallet.add(-16738680);
        pallet.add(-11751600);
        pallet.add(-7617718);
        pallet.add(-3285959);
        pallet.add(-5317);
        pallet.add(-16121);
        pallet.add(-26624);
        pallet.add(-2302756);
        pallet.add(-13553359);
        pallet.add(-1092784);
        pallet.add(-1294214);
        pallet.add(-5552196);
        pallet.add(-10720320);
        pallet.add(-12409355);
        pallet.add(-14235942);
        pallet.add(-14244198);
        pallet.add(-10044566);
        pallet.add(-6501275);
        pallet.add(-2825897);
        pallet.add(-4520);
        pallet.add(-13784);
        pallet.add(-22746);
        pallet.add(-5592406);
        pallet.add(-16777216);
        pallet.add(-1074534);
        pallet.add(-749647);
        pallet.add(-3238952);
        pallet.add(-6313766);
        pallet.add(-7288071);
        pallet.add(-8331542);
        pallet.add(-8336444);
        pallet.add(-5908825);
        pallet.add(-3808859);
        pallet.add(-1642852);
        pallet.add(-2659);
        pallet.add(-8062);
        pallet.add(-13184);
        return pallet.size() / COLOR_PALLET_TABLE_ROW;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a host that implements the interface becomes the listener; otherwise every
        // background change from this dialog is skipped.
        if (activity instanceof OnFragmentInteractionListener) {
            try {
                mListener = (OnFragmentInteractionListener) activity;
            } catch (ClassCastException e) {
                // 本来であれば例外処理が必要
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, later slider or palette callbacks no longer reach the
        // detached activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * カラーピッカーでの設定颯体表面の塗りつぶし色変更
         */
        void setSphereBackgroundColor(int r, int g, int b);
        /**
         * カメラロールからの設定颯体表面の画像に変更
         */
        void setSphereBackgroundImage();
        /**
         * 設定颯体表面のデフォルト設定に変更
         */
        void resetSphereBackground();
    }

    private int HSVFloatToInt(float value) {
        // Casting truncates toward zero, so 0.456 becomes 45, not 46.
        return (int)(value * HSV_VALUE);
    }
    private float HSVIntToFloat(int value) {
        // Inverse of the scaling above: progress 45 gives 0.45, and 18050 gives 180.5.
        return value / HSV_VALUE;
    }

}
