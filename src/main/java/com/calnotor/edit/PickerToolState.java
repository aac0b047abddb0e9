/*
 * Builds and drives the editor's text color menu. The menu has a scrollable palette grid and a set
 * of hue, saturation, brightness and alpha sliders, and two tabs switch between them. One shared
 * instance keeps the working color as separate red, green, blue and alpha fields plus an HSV
 * array. Every palette tap or slider move updates those fields and pushes the combined color to
 * the text decoration view. onCreateView must run before selectLeft, selectRight or updateColor,
 * because it inflates the views they touch, reads the starting color and installs every listener.
 * The active tab is read from, and written back to, the decoration view's picker type.
 */
package com.calnotor.edit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.utils.FAUtil;
import com.pelvilia.view.ColorPalletArrayAdapter;
import com.calnotor.view.TextDecorationView;

import java.util.ArrayList;

/**
 * One instance serves every menu build, so the view and color fields belong to whichever view
 * onCreateView produced most recently.
 */
public class PickerToolState implements ToolState
{
    /**
     * Number of grid rows the palette is split into; setPalletData divides the color count by it
     * to get the column count.
     */
    private static final int COLOR_PALLET_TABLE_ROW = 3;
    /**
     * Upper bound of the alpha slider, and the value alpha is subtracted from to invert it.
     */
    private static final int ALPHA_VALUE_MAX = 255;
    /**
     * Scale between slider integers and HSV floats: hue is stored in hundredths of a degree, and
     * saturation and value in hundredths of the 0 to 1 range.
     */
    private static final float HSV_VALUE = 100F;

    private static PickerToolState sSingleton = new PickerToolState();

    private GridView mGridView;
    private HorizontalScrollView mColorPallet;
    private ImageView mLeftImage;
    private ImageView mRightImage;
    private TextView mLeftText;
    private TextView mRightText;
    private SeekBar mSeekBarH;
    private SeekBar mSeekBarS;
    private SeekBar mSeekBarV;
    private SeekBar mSeekBarA;
    private TableLayout mSlider;
    /**
     * Label colors for the active and inactive tab, loaded from resources in onCreateView.
     */
    private int mTextColorSelected;
    private int mTextColorUnselected;

    private int mOriginalColor;
    /**
     * Working color components; the palette, the sliders and updateColor all write them, and each
     * change is sent to the decoration view as ARGB.
     */
    private int mRed;
    private int mGreen;
    private int mBlue;
    private int mAlpha;
    /**
     * Hue in degrees 0 to 360, then saturation and value in 0 to 1, as filled by Color.RGBToHSV.
     */
    private float[] mHsv = {0,0,0};

    private PickerToolState(){
    }

    public static PickerToolState getInstance(){
        return sSingleton;
    }

    @Override
    public View onCreateView(final ToolStateContext context, ViewGroup parent) {
        EditMainActivity2 activity = (EditMainActivity2)context.getActivity();
        final TextDecorationView textDecorView = (TextDecorationView)context.getDecorationView();
        // Any of the early returns gives the caller null and leaves the fields from an earlier
        // build in place.
        if (activity == null || textDecorView == null){
            return null;
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null){
            return null;
        }

        if (parent != null) {
            // The parent's old tool views are cleared and its height made to wrap, so the new menu
            // replaces them and sets the bar height itself.
            parent.removeAllViews();
            parent.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }

        // With a non-null parent the inflated layout is attached to it and the parent itself is
        // returned, so the later findViewById calls search the whole parent.
        View textColorMenu = inflater.inflate(R.layout.edit_effect_menu_text_color, parent);
        if (textColorMenu == null) {
            return null;
        }

        Resources res = activity.getResources();
        //色の設定
        mTextColorSelected = res.getColor(R.color.edit_main_bar_text);
        mTextColorUnselected = res.getColor(R.color.edit_effect_menu_button_text);

        mGridView = (GridView) textColorMenu.findViewById(R.id.select_image_view);
        ArrayList<Integer> colorPallet = new ArrayList<Integer>();
        // setPalletData fills the list and returns the column count: 45 colors over 3 rows gives
        // 15.
        int colorNum = setPalletData(colorPallet);

        float colorSetImageWidth = res.getDimension(R.dimen.edit_effect_pallet_width);
        float spaceWidth = res.getDimension(R.dimen.gridview_column_space);
        // The grid is given a fixed width wide enough for all columns so the horizontal scroll
        // view can scroll it; for example, 40px cells, 4px spacing and 15 columns give 44*15+8 =
        // 668px.
        float totalWidth = (colorSetImageWidth+spaceWidth)*colorNum+spaceWidth*2;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)totalWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        mGridView.setNumColumns(colorNum);
        mGridView.setLayoutParams(layoutParams);

        // The starting color is split into channels here, so the palette and sliders both begin
        // from the text's current color.
        mOriginalColor = textDecorView.getColor();
        mRed = Color.red(mOriginalColor);
        mGreen = Color.green(mOriginalColor);
        mBlue = Color.blue(mOriginalColor);
        mAlpha = Color.alpha(mOriginalColor);

        ColorPalletArrayAdapter adapter =
                new ColorPalletArrayAdapter(activity, R.layout.color_picker_item, colorPallet,
                        new ColorPalletArrayAdapter.OnColorChangeListener() {
                            @Override
                            public void onColorChanged(int color) {
                                mRed = Color.red(color);
                                mGreen = Color.green(color);
                                mBlue = Color.blue(color);
                                // A palette pick replaces only red, green and blue; the alpha set
                                // on the slider tab is kept.
                                textDecorView.setColor(mAlpha, mRed, mGreen, mBlue);
                            }
                        });
        mGridView.setAdapter(adapter);
        // The lookup uses an opaque RGB value, so the palette entry matches whatever the color's
        // transparency is.
        mGridView.setItemChecked(adapter.findGridViewItem(Color.rgb(mRed, mGreen, mBlue)), true);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                FAUtil.sendEvent("pic_pallet");
            }
        });

        mColorPallet = (HorizontalScrollView)textColorMenu.findViewById(R.id.select_image_color_pallet);
        mSlider = (TableLayout)textColorMenu.findViewById(R.id.select_image_color_slider);
        mLeftImage = (ImageView)textColorMenu.findViewById(R.id.select_left_image);
        mRightImage = (ImageView)textColorMenu.findViewById(R.id.select_right_image);
        mLeftText = (TextView)textColorMenu.findViewById(R.id.select_left_text);
        mRightText = (TextView)textColorMenu.findViewById(R.id.select_right_text);
        RelativeLayout leftBase = (RelativeLayout)textColorMenu.findViewById(R.id.select_left_base);
        RelativeLayout rightBase = (RelativeLayout)textColorMenu.findViewById(R.id.select_right_base);
        leftBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tab handler acts only when its tab is not already active, so repeated taps
                // neither redraw nor log again.
                if (mColorPallet.getVisibility() == View.GONE) {
                    selectLeft();
                    textDecorView.setPickerType(TextDecorationView.PickerType.PALLET);
                    FAUtil.sendEvent("pic_textcolor_pallet");
                }
            }
        });
        rightBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mColorPallet.getVisibility() == View.VISIBLE) {
                    selectRight();
                    textDecorView.setPickerType(TextDecorationView.PickerType.SLIDER);
                    FAUtil.sendEvent("pic_textcolor_slider");
                }
            }
        });

        // The slider progresses set below are reset by selectRight each time the slider tab is
        // shown, after the max values are in place.
        Color.RGBToHSV(mRed, mGreen, mBlue, mHsv);
        mSeekBarH = (SeekBar) textColorMenu.findViewById(R.id.color_picker_slider_r);
        mSeekBarH.setProgress(HSVFloatToInt(mHsv[0]));
        // Hue progress runs 0 to 35900, so for example 210 degrees maps to 21000.
        mSeekBarH.setMax((int) (HSV_VALUE*359));
        mSeekBarH.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags recolor the text; the programmatic setProgress calls in
                // selectRight report fromUser false and are ignored here.
                if (fromUser) {
                    mHsv[0] = HSVIntToFloat(progress);
                    updateColor();
                    textDecorView.setColor(mAlpha, mRed, mGreen, mBlue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Release repeats the last update from the final progress and then logs one
                // analytics event per drag.
                mHsv[0] = HSVIntToFloat(seekBar.getProgress());
                updateColor();
                textDecorView.setColor(mAlpha, mRed, mGreen, mBlue);
                FAUtil.sendEvent("pic_slider_hue");
            }
        });

        mSeekBarS = (SeekBar) textColorMenu.findViewById(R.id.color_picker_slider_g);
        mSeekBarS.setProgress(HSVFloatToInt(mHsv[1]));
        // Saturation and brightness sliders run 0 to 100, so progress 75 stands for 0.75.
        mSeekBarS.setMax((int) HSV_VALUE);
        mSeekBarS.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mHsv[1] = HSVIntToFloat(progress);
                    updateColor();
                    textDecorView.setColor(mAlpha, mRed, mGreen, mBlue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mHsv[1] = HSVIntToFloat(seekBar.getProgress());
                updateColor();
                textDecorView.setColor(mAlpha, mRed, mGreen, mBlue);
                FAUtil.sendEvent("pic_slider_saturation");
            }
        });

        mSeekBarV = (SeekBar) textColorMenu.findViewById(R.id.color_picker_slider_b);
        mSeekBarV.setProgress(HSVFloatToInt(mHsv[2]));
        mSeekBarV.setMax((int) HSV_VALUE);
        mSeekBarV.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mHsv[2] = HSVIntToFloat(progress);
                    updateColor();
                    textDecorView.setColor(mAlpha, mRed, mGreen, mBlue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mHsv[2] = HSVIntToFloat(seekBar.getProgress());
                updateColor();
                textDecorView.setColor(mAlpha, mRed, mGreen, mBlue);
                FAUtil.sendEvent("pic_slider_brightness");
            }
        });

        // The alpha slider is inverted: progress 0 means fully opaque
        mSeekBarA = (SeekBar) textColorMenu.findViewById(R.id.color_picker_slider_a);
        // For example alpha 255 gives progress 0, and progress 64 gives alpha 191.
        mSeekBarA.setProgress(ALPHA_VALUE_MAX - mAlpha);
        mSeekBarA.setMax(ALPHA_VALUE_MAX);
        mSeekBarA.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only alpha changes here; the RGB fields and mHsv are left as they are.
                    mAlpha = ALPHA_VALUE_MAX - progress;
                    textDecorView.setColor(mAlpha, mRed, mGreen, mBlue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mAlpha = ALPHA_VALUE_MAX - seekBar.getProgress();
                textDecorView.setColor(mAlpha, mRed, mGreen, mBlue);
                FAUtil.sendEvent("pic_slider_alpha");
            }
        });

        // The tab saved on the decoration view decides which panel opens first, so the choice
        // survives rebuilding the menu.
        if (textDecorView.getPickerType() == TextDecorationView.PickerType.PALLET) {
            selectLeft();
        }
        else{
            selectRight();
        }

        return textColorMenu;
    }

    /**
     * Shows the palette tab and re-checks the grid cell matching the current RGB, which the
     * sliders may have changed since the grid was last updated.
     */
    private void selectLeft(){
        mLeftImage.setVisibility(View.VISIBLE);
        mRightImage.setVisibility(View.INVISIBLE);
        mLeftText.setTextColor(mTextColorSelected);
        mRightText.setTextColor(mTextColorUnselected);
        mColorPallet.setVisibility(View.VISIBLE);
        mSlider.setVisibility(View.GONE);

        ColorPalletArrayAdapter adapter = (ColorPalletArrayAdapter)mGridView.getAdapter();
        mGridView.setItemChecked(adapter.findGridViewItem(Color.rgb(mRed, mGreen, mBlue)), true);
    }

    /**
     * Shows the slider tab and recomputes HSV from the current RGB, so the slider positions
     * reflect any palette pick made meanwhile.
     */
    private void selectRight(){
        mLeftImage.setVisibility(View.INVISIBLE);
        mRightImage.setVisibility(View.VISIBLE);
        mLeftText.setTextColor(mTextColorUnselected);
        mRightText.setTextColor(mTextColorSelected);
        mColorPallet.setVisibility(View.GONE);
        mSlider.setVisibility(View.VISIBLE);

        Color.RGBToHSV(mRed, mGreen, mBlue, mHsv);
        mSeekBarH.setProgress(HSVFloatToInt(mHsv[0]));
        mSeekBarS.setProgress(HSVFloatToInt(mHsv[1]));
        mSeekBarV.setProgress(HSVFloatToInt(mHsv[2]));
        // Alpha is restored in inverted form, matching the alpha slider listener.
        mSeekBarA.setProgress(ALPHA_VALUE_MAX - mAlpha);
    }

    /**
     * Converts mHsv back to RGB after a hue, saturation or brightness change; Color.HSVToColor
     * yields an opaque color, and only its RGB channels are kept so mAlpha is untouched.
     */
    private void updateColor() {
        int color = Color.HSVToColor(mHsv);
        mRed = Color.red(color);
        mGreen = Color.green(color);
        mBlue = Color.blue(color);
    }

    /**
     * Appends 45 opaque ARGB colors in grid order, then returns how many columns they fill at
     * three per column.
     */
    private int setPalletData(ArrayList<Integer> colorListLine){
        colorListLine.add(0xFFFFFFFF);
        colorListLine.add(0xFF626262);
        colorListLine.add(0xFFF44336);
        colorListLine.add(0xFFE91E63);

        colorListLine.add(0xFF9C27B0);
        colorListLine.add(0xFF3F51B5);
        colorListLine.add(0xFF2196F3);
        colorListLine.add(0xFF00BCD4);

        colorListLine.add(0xFF009688);
        colorListLine.add(0xFF4CAF50);
        colorListLine.add(0xFF8BC34A);
        colorListLine.add(0xFFCDDC39);

        colorListLine.add(0xFFFFEB3B);
        colorListLine.add(0xFFFFC107);
        colorListLine.add(0xFFFF9800);
        colorListLine.add(0xFFDCDCDC);

        colorListLine.add(0xFF313131);
        colorListLine.add(0xFFEF5350);
        colorListLine.add(0xFFEC407A);
        colorListLine.add(0xFFAB47BC);

        colorListLine.add(0xFF5C6BC0);
        colorListLine.add(0xFF42A5F5);
        colorListLine.add(0xFF26C6DA);
        colorListLine.add(0xFF26A69A);

        colorListLine.add(0xFF66BB6A);
        colorListLine.add(0xFF9CCC65);
        colorListLine.add(0xFFD4E157);
        colorListLine.add(0xFFFFEE58);

        colorListLine.add(0xFFFFCA28);
        colorListLine.add(0xFFFFA726);
        colorListLine.add(0xFFAAAAAA);
        colorListLine.add(0xFF000000);

        colorListLine.add(0xFFEF9A9A);
        colorListLine.add(0xFFF48FB1);
        colorListLine.add(0xFFCE93D8);
        colorListLine.add(0xFF9FA8DA);

        colorListLine.add(0xFF90CAF9);
        colorListLine.add(0xFF80DEEA);
        colorListLine.add(0xFF80CBC4);
        colorListLine.add(0xFFA5D6A7);

        colorListLine.add(0xFFC5E1A5);
        colorListLine.add(0xFFE6EE9C);
        colorListLine.add(0xFFFFF59D);
        colorListLine.add(0xFFFFE082);

        colorListLine.add(0xFFFFCC80);

        // The division is done on ints before widening to float, so any remainder would be
        // dropped; 45 divides evenly into 15.
        float value = colorListLine.size() / COLOR_PALLET_TABLE_ROW;
        return (int)value;
    }

    private int HSVFloatToInt(float hsvValue) {
        // Truncates toward zero, so a saturation of 0.756 becomes 75 and hue 123.456 degrees
        // becomes 12345.
        return (int) (hsvValue * HSV_VALUE);
    }

    private float HSVIntToFloat(int hsvValue) {
        // Inverse of HSVFloatToInt apart from the lost fraction; progress 21000 gives 210.0
        // degrees.
        return hsvValue / HSV_VALUE;
    }
}
