/*
 * Shows a dialog for choosing one background color, either from a fixed grid of palette swatches
 * or from hue, saturation and value sliders, and sends every change straight to the hosting
 * activity through OnFragmentInteractionListener. The starting background type and color come in
 * as fragment arguments from newInstance and are read in onCreate, before onCreateDialog builds
 * the views. mRed, mGreen and mBlue hold the current choice and are shared by both pages: swatch
 * taps and slider moves write them through setBackgroundColor, and switching pages reads them back
 * to select a swatch or reposition the sliders. OK keeps the previewed color and marks the editor
 * as edited, while Cancel, Back or Search restores the original background.
 */
package com.pelvilia.fragment;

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
import com.calnotor.model.Projection;
import com.pelvilia.edit.Editor;
import com.pelvilia.view.ColorPalletArrayAdapter;

import java.util.ArrayList;

/**
 * The hosting activity must implement OnFragmentInteractionListener; otherwise every color change
 * is dropped without any error.
 */
public class ColorPickerDialogFragment extends DialogFragment {
    private static final String COLOR = "color";
    private static final String BGTYPE = "bgtype";
    /**
     * Number of rows in the palette grid; setPalletData divides the swatch count by it to get the
     * column count, so 45 swatches give 15 columns.
     */
    private static final int COLOR_PALLET_TABLE_ROW = 3;

    /**
     * Scale between float HSV components and integer seek bar progress: saturation and value in
     * 0..1 become 0..100, and hue in degrees becomes hundredths of a degree.
     */
    private static final float HSV_VALUE = 100.0f;

    private TableLayout mSlider;

    private HorizontalScrollView mColorPallet;


    private ImageView mLeftImage;
    private ImageView mRightImage;
    private TextView mLeftText;
    private TextView mRightText;

    private int mRed;
    private int mGreen;
    private int mBlue;

    /**
     * Hue, saturation and value of the current color, in the layout Color.RGBToHSV and
     * Color.HSVToColor use: hue in degrees, the other two in 0..1.
     */
    private float[] mHsv = new float[3];

    private SeekBar mSeekBarH;
    private SeekBar mSeekBarS;
    private SeekBar mSeekBarV;

    /**
     * Background as it was when the dialog opened; cancelBackground uses this type and
     * mOriginalColor to undo the previewed changes.
     */
    private Projection.BackgroundType mOriginalBgType;
    private int mOriginalColor;

    private GridView mGridView;

    /**
     * Set in onAttach and cleared in onDetach; while it is null, setBackgroundColor neither
     * notifies anyone nor records the new color.
     */
    private OnFragmentInteractionListener mListener;

    public ColorPickerDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @param bgType background type fot color
     * @param color background color
     * @return A new instance of fragment ColorPickerDialogFragment.
     */
    public static ColorPickerDialogFragment newInstance(Projection.BackgroundType bgType, int color) {
        // The enum is stored by ordinal so onCreate can rebuild it with fromOrdinal, so both sides
        // depend on the enum keeping the same order.
        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(BGTYPE, bgType.ordinal());
        args.putInt(COLOR, color);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Reads back what newInstance wrote; without arguments the original type and color
            // stay unset.
            mOriginalBgType = Projection.BackgroundType.fromOrdinal(getArguments().getInt(BGTYPE));
            mOriginalColor = getArguments().getInt(COLOR);
            // The alpha of the incoming color is dropped; only these three channels are tracked
            // and passed to the listener.
            mRed = Color.red(mOriginalColor);
            mGreen = Color.green(mOriginalColor);
            mBlue = Color.blue(mOriginalColor);

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                                                            AlertDialog.THEME_HOLO_DARK);

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(
                R.layout.tpv_fragment_color_picker_dialog, null);


        mGridView = (GridView) layout.findViewById(R.id.select_image_view);

        ArrayList<Integer> colorPalletList = new ArrayList<Integer>();
        // setPalletData fills the list and returns the column count, which sets both the grid's
        // column number and its width below.
        int columns = setPalletData(colorPalletList);

        // Each column takes one swatch width plus one column gap, and the grid is made wide enough
        // for all columns plus a gap on each side, so 15 columns give 15 * (swatch + gap) + 2 *
        // gap, which the horizontal scroll view then scrolls.
        int width = (int) getResources().getDimension(R.dimen.edit_effect_pallet_width) +
                (int) getResources().getDimension(R.dimen.gridview_column_space);
        int space = (int) getResources().getDimension(R.dimen.gridview_column_space);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                width * columns + space * 2,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mGridView.setNumColumns(columns);
        mGridView.setLayoutParams(lp);

        // Tapping a swatch applies it at once through setBackgroundColor, which also updates the
        // stored channels.
        ColorPalletArrayAdapter adapter = new ColorPalletArrayAdapter(
                getActivity(), R.layout.tpv_color_picker_item, colorPalletList,
                new ColorPalletArrayAdapter.OnColorChangeListener() {
                    @Override
                    public void onColorChanged(int color) {
                        setBackgroundColor(
                                Color.red(color),
                                Color.green(color),
                                Color.blue(color));
                    }
                });
        mGridView.setAdapter(adapter);

        // Marks the swatch matching the starting color, compared as an opaque RGB value.
        int checkedItem = adapter.findGridViewItem(Color.rgb(mRed, mGreen, mBlue));
        mGridView.setItemChecked(checkedItem, true);

        mColorPallet = (HorizontalScrollView) layout.findViewById(R.id.select_image_color_pallet);
        mSlider = (TableLayout) layout.findViewById(R.id.select_image_color_slider);

        // The dialog opens on the palette page; visibleColorPallet and visibleColorSlider use
        // mColorPallet's visibility to tell which page is showing.
        mColorPallet.setVisibility(View.VISIBLE);
        mSlider.setVisibility(View.GONE);

        mLeftImage = (ImageView) layout.findViewById(R.id.select_left_image);
        mRightImage = (ImageView) layout.findViewById(R.id.select_right_image);
        mLeftText = (TextView) layout.findViewById(R.id.select_left_text);
        mRightText = (TextView) layout.findViewById(R.id.select_right_text);
        RelativeLayout left = (RelativeLayout) layout.findViewById(R.id.select_left_base);
        RelativeLayout right = (RelativeLayout) layout.findViewById(R.id.select_right_base);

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

        // Fills mHsv so the sliders start at the original color.
        Color.RGBToHSV(mRed, mGreen, mBlue, mHsv);

        mSeekBarH = (SeekBar) layout.findViewById(R.id.color_picker_slider_r);
        mSeekBarH.setProgress(HSVFloatToInt(mHsv[0]));
        // A hue range of 0..359 degrees scaled by 100 gives a maximum of 35900.
        mSeekBarH.setMax(359 * (int) HSV_VALUE);
        mSeekBarH.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the color, because the setProgress calls in
                // visibleColorSlider also fire this callback and must not overwrite mHsv.
                if (fromUser) {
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
                // Applies the final position once more when the drag ends, without checking
                // fromUser.
                mHsv[0] = HSVIntToFloat(seekBar.getProgress());
                updateColor();

                setBackgroundColor(mRed, mGreen, mBlue);
            }
        });

        mSeekBarS = (SeekBar) layout.findViewById(R.id.color_picker_slider_g);
        mSeekBarS.setProgress(HSVFloatToInt(mHsv[1]));
        // Saturation and value run from 0 to 1, so 100 steps cover them in one-percent increments.
        mSeekBarS.setMax(100);
        mSeekBarS.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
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

        mSeekBarV = (SeekBar) layout.findViewById(R.id.color_picker_slider_b);
        mSeekBarV.setProgress(HSVFloatToInt(mHsv[2]));
        mSeekBarV.setMax(100);
        mSeekBarV.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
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

        builder.setPositiveButton(LocalizationUtil.getLocalizedResource(
                R.string.common_dialog_ok_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The color was already applied while picking, so OK only records that the
                        // project changed.
                        Editor.getEditor().setEdited(true);
                    }
                }
        );


        builder.setNegativeButton(LocalizationUtil.getLocalizedResource(
                R.string.common_dialog_cancel_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel undoes the preview by restoring the background the dialog started
                        // with.
                        cancelBackground();
                    }
                });

        builder.setMessage(LocalizationUtil.getLocalizedResource(
                R.string.projection_background_menu_color_title));

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back and Search behave like Cancel; returning true consumes the key so the
                // dialog's default handling does not also run.
                if (keyCode == KeyEvent.KEYCODE_BACK ||
                        keyCode == KeyEvent.KEYCODE_SEARCH) {
                    cancelBackground();
                    dialog.dismiss();
                    return true;
                }

                return false;
            }
        });

        Dialog dialog = builder.create();
        // Keep the content behind the dialog undimmed.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Outside touches are ignored, so the dialog closes only through a button or key, and each
        // of those settles the background.
        dialog.setCanceledOnTouchOutside(false);

        // An index at or past the item count names no swatch, so a starting color that is not in
        // the palette is shown on the slider page.
        if(checkedItem >= adapter.getCount()) {
            visibleColorSlider();
        }

        // Sends the starting color to the listener once when the dialog is built; the stored
        // channels are rewritten only when a listener is attached.
        setBackgroundColor(mRed, mGreen, mBlue);
        return dialog;
    }

    void visibleColorPallet() {
        // Does nothing when the palette is already showing, so repeated taps on the left tab do
        // not reset the selection.
        if (mColorPallet.getVisibility() == View.GONE) {
            mLeftImage.setVisibility(View.VISIBLE);
            mRightImage.setVisibility(View.INVISIBLE);
            mLeftText.setTextColor(
                    getResources().getColor(R.color.edit_main_bar_text));
            mRightText.setTextColor(
                    getResources().getColor(R.color.edit_effect_menu_button_text));
            mColorPallet.setVisibility(View.VISIBLE);
            mSlider.setVisibility(View.GONE);

            // Checks the swatch again for the current channels, which the sliders may have
            // changed.
            ColorPalletArrayAdapter adapter = (ColorPalletArrayAdapter) mGridView.getAdapter();
            int checkedItem = adapter.findGridViewItem(Color.rgb(mRed, mGreen, mBlue));
            mGridView.setItemChecked(checkedItem, true);
        }
    }

    void visibleColorSlider() {
        if (mColorPallet.getVisibility() == View.VISIBLE) {
            mLeftImage.setVisibility(View.INVISIBLE);
            mRightImage.setVisibility(View.VISIBLE);
            mLeftText.setTextColor(
                    getResources().getColor(R.color.edit_effect_menu_button_text));
            mRightText.setTextColor(
                    getResources().getColor(R.color.edit_main_bar_text));
            mColorPallet.setVisibility(View.GONE);
            mSlider.setVisibility(View.VISIBLE);

            // HSV is recomputed from the stored channels because a swatch tap changes mRed, mGreen
            // and mBlue without touching mHsv.
            Color.RGBToHSV(mRed, mGreen, mBlue, mHsv);
            mSeekBarH.setProgress(HSVFloatToInt(mHsv[0]));
            mSeekBarS.setProgress(HSVFloatToInt(mHsv[1]));
            mSeekBarV.setProgress(HSVFloatToInt(mHsv[2]));
        }
    }

    private void cancelBackground() {
        // COLOR restores the original RGB, IMAGE asks the listener to restore the image
        // background, and any other type resets the sphere background.
        switch (mOriginalBgType) {
            case COLOR:
                setBackgroundColor(
                        Color.red(mOriginalColor),
                        Color.green(mOriginalColor),
                        Color.blue(mOriginalColor));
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
     * Forwards first, then stores; with no listener attached the call is dropped and the stored
     * channels keep their previous values.
     */
    public void setBackgroundColor(int red, int green, int blue) {
        if (mListener != null) {
            mListener.setSphereBackgroundColor(red, green, blue);
            mRed = red;
            mGreen = green;
            mBlue = blue;
        }
    }

    public void setBackgroundImage() {
        if (mListener != null) {
            mListener.setSphereBackgroundImage();
        }
    }

    public void resetSphereBackground() {
        if (mListener != null) {
            mListener.resetSphereBackground();
        }
    }

    private void updateColor() {
        // Converts the edited HSV back to channels; HSVToColor always produces a fully opaque
        // color.
        int color = Color.HSVToColor(mHsv);

        mRed = Color.red(color);
        mGreen = Color.green(color);
        mBlue = Color.blue(color);
    }

    /**
     * Fills the color palette with its color items.
     *
     * @param palletList color item
     * @return number of column
     */
    private int setPalletData(ArrayList<Integer> palletList) {

        // There are 45 fixed opaque swatches; changing how many there are changes the column
        // count, and because the division truncates, 46 entries would still report 15 columns.
        palletList.add(0xffffffff);
        palletList.add(0xff626262);
        palletList.add(0xfff44336);
        palletList.add(0xffe91e63);
        palletList.add(0xff9c27b0);
        palletList.add(0xff3f51b5);
        palletList.add(0xff2196f3);
        palletList.add(0xff00bcd4);
        palletList.add(0xff009688);
        palletList.add(0xff4caf50);
        palletList.add(0xff8bc34a);
        palletList.add(0xffcddc39);
        palletList.add(0xffffeb3b);
        palletList.add(0xffffc107);
        palletList.add(0xffff9800);
        palletList.add(0xffdcdcdc);
        palletList.add(0xff313131);
        palletList.add(0xffef5350);
        palletList.add(0xffec407a);
        palletList.add(0xffab47bc);
        palletList.add(0xff5c6bc0);
        palletList.add(0xff42a5f5);
        palletList.add(0xff26c6da);
        palletList.add(0xff26a69a);
        palletList.add(0xff66bb6a);
        palletList.add(0xff9ccc65);
        palletList.add(0xffd4e157);
        palletList.add(0xffffee58);
        palletList.add(0xffffca28);
        palletList.add(0xffffa726);
        palletList.add(0xffaaaaaa);
        palletList.add(0xff000000);
        palletList.add(0xffef9a9a);
        palletList.add(0xfff48fb1);
        palletList.add(0xffce93d8);
        palletList.add(0xff9fa8da);
        palletList.add(0xff90caf9);
        palletList.add(0xff80deea);
        palletList.add(0xff80cbc4);
        palletList.add(0xffa5d6a7);
        palletList.add(0xffc5e1a5);
        palletList.add(0xffe6ee9c);
        palletList.add(0xfffff59d);
        palletList.add(0xffffe082);
        palletList.add(0xffffcc80);

        return (palletList.size() / COLOR_PALLET_TABLE_ROW);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an activity that implements the interface becomes the listener; any other host
        // leaves mListener null.
        if (activity instanceof OnFragmentInteractionListener) {
            try {
                mListener = (OnFragmentInteractionListener) activity;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no change reaches a detached activity.
        mListener = null;
    }

    private int HSVFloatToInt(float value) {
        // Truncates toward zero: 0.456 becomes 45, and a hue of 210.57 degrees becomes 21057.
        return (int)(value * HSV_VALUE);
    }

    private float HSVIntToFloat(int value) {
        // Reverses HSVFloatToInt: progress 45 becomes 0.45, so a round trip loses anything finer
        // than one hundredth.
        return ((float)value / HSV_VALUE);
    }

    /**
     * The hosting activity implements this to apply the chosen background; the fragment calls it
     * on every previewed change and on cancel.
     */
    public interface OnFragmentInteractionListener {
        void setSphereBackgroundImage();
        void setSphereBackgroundColor(int red, int green, int blue);
        void resetSphereBackground();
    }
}
