/*
 * Provides a three-axis editor in which three buttons choose an axis and a single seek bar edits
 * that axis's value within its range. Each button holds its axis value and carries its Axis as a
 * view tag. The seek bar position maps linearly to and from the value over the selected axis's
 * range. User drags snap near the midpoint, update the selected button and report the full X/Y/Z
 * vector to the listener. Stopping a drag reports the end separately, and a grid button forwards
 * its own click.
 */
package com.calnotor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.jalnevo.util.Vector3;
import com.calnotor.R;

public class TransformEditView extends FrameLayout implements View.OnClickListener {
    private static final int[] iconList = new int[] {
            R.mipmap.shift_vertical, R.mipmap.shift_lateral, R.mipmap.rotate
    };

    /**
     * Value limits per axis: X and Y allow ±30 and Z allows ±45. Axis uses them both for the seek
     * bar mapping and for clamping.
     */
    private static final double MIN_X_VALUE = -30.0;
    private static final double MAX_X_VALUE = 30.0;
    private static final double MIN_Y_VALUE = -30.0;
    private static final double MAX_Y_VALUE = 30.0;
    private static final double MIN_Z_VALUE = -45.0;
    private static final double MAX_Z_VALUE = 45.0;
    /**
     * Half-width of the snap zone around the midpoint, in axis units; onProgressChanged converts
     * it to seek bar steps for each axis.
     */
    private static final double ZERO_RANGE  = 0.5;

    /**
     * Each constant carries its own range, so conversion code reads the limits from the selected
     * button's tag instead of switching on the axis.
     */
    public enum Axis {
        AXIS_X(MIN_X_VALUE, MAX_X_VALUE), AXIS_Y(MIN_Y_VALUE, MAX_Y_VALUE), AXIS_Z(MIN_Z_VALUE, MAX_Z_VALUE);

        final double min;
        final double max;

        Axis(double _min, double _max) {
            min = _min;
            max = _max;
        }
    }

    public interface TransformEditViewListener {
        void onChangeTransformRotation(Axis axis, Vector3 rotation);
        void onChangeTransformRotationEnd(Axis axis);
        void onTransformGrid();
    }

    SeekBar seekBar;
    TransformButton transformX;
    TransformButton transformY;
    TransformButton transformZ;

    /**
     * The button whose value the seek bar edits; null disables the seek bar. Every conversion
     * method reads its tag, so they must only run while it is set.
     */
    TransformButton currentButton;

    TransformEditViewListener   listener;

    public TransformEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public TransformEditView(Context context) {
        super(context);

        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_transform_edit, this);

        transformX = findViewById(R.id.transform_x_button);
        transformX.setIconImage(iconList[0]);
        transformX.setRotationValue(0.0);
        transformY = findViewById(R.id.transform_y_button);
        transformY.setIconImage(iconList[1]);
        transformY.setRotationValue(0.0);
        transformZ = findViewById(R.id.transform_z_button);
        transformZ.setIconImage(iconList[2]);
        transformZ.setRotationValue(0.0);

        transformX.setTag(Axis.AXIS_X);
        transformY.setTag(Axis.AXIS_Y);
        transformZ.setTag(Axis.AXIS_Z);

        seekBar = findViewById(R.id.seekBar);

        transformX.setOnClickListener(this);
        transformY.setOnClickListener(this);
        transformZ.setOnClickListener(this);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls, including the snap below and setSeekBarValue,
                // arrive with fromUser false and are ignored here. They therefore never write back
                // into a button or notify the listener.
                if (currentButton != null && fromUser) {
                    Axis axis = (Axis)currentButton.getTag();

                    // snap to the center when the thumb is close to zero
                    int zeroMid = seekBar.getMax() / 2;
                    // Snap zone in steps: with a max of 1000 on the X axis, 1000 / 60 * 0.5
                    // truncates to 8. Progress 493 to 507 then becomes 500, which progress2Value
                    // turns into 0.0.
                    int zeroRange = (int)(seekBar.getMax() / (axis.max - axis.min) * ZERO_RANGE);
                    if (progress > zeroMid - zeroRange && progress < zeroMid + zeroRange) {
                        progress = zeroMid;
                        seekBar.setProgress(progress);
                    }
                    currentButton.setRotationValue(progress2Value(progress));
                    if (listener != null) {
                        listener.onChangeTransformRotation(axis, getTransformRotation());
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends only the axis; the final values were already delivered through
                // onChangeTransformRotation during the drag.
                if (currentButton != null && listener != null) {
                    Axis axis = (Axis) currentButton.getTag();
                    listener.onChangeTransformRotationEnd(axis);
                }
            }
        });

        // Must run after the tags and seekBar are set, because it reads the Z tag to place the
        // seek bar; Z starts as the selected axis.
        setCurrentButton(transformZ);

        this.findViewById(R.id.grid_button).setOnClickListener((view)->{ if (listener != null) listener.onTransformGrid(); });
    }

    /**
     * Updates all three buttons, then moves the seek bar only for the selected one. Values outside
     * the axis range stay on the button, but the bar is clamped to its end.
     */
    public void setTransformRotation(Vector3 rotation) {
        transformX.setRotationValue(rotation.getX());
        transformY.setRotationValue(rotation.getY());
        transformZ.setRotationValue(rotation.getZ());
        if (currentButton == transformX) {
            setSeekBarValue(rotation.getX());
        } else if (currentButton == transformY) {
            setSeekBarValue(rotation.getY());
        } else if (currentButton == transformZ) {
            setSeekBarValue(rotation.getZ());
        }
    }

    public Vector3 getTransformRotation() {
        return new Vector3(transformX.getRotationValue(), transformY.getRotationValue(), transformZ.getRotationValue());
    }

    /**
     * A null view is let through and clears the selection, which disables the seek bar; views that
     * are not TransformButton are ignored.
     */
    public void onClick(View view) {
        if (view == null || view instanceof TransformButton) {
            setCurrentButton((TransformButton)view);
        }
    }

    public void setCurrentAxis(Axis axis) {
        switch (axis) {
        case AXIS_X: setCurrentButton(transformX); break;
        case AXIS_Y: setCurrentButton(transformY); break;
        case AXIS_Z: setCurrentButton(transformZ); break;
        }
    }

    /**
     * Leaves exactly the chosen button selected (none when null) and moves the seek bar to that
     * button's stored value.
     */
    private void setCurrentButton(TransformButton button) {
        transformX.setSelected(button == transformX);
        transformY.setSelected(button == transformY);
        transformZ.setSelected(button == transformZ);

        currentButton = button;

        if (currentButton != null) {
            seekBar.setEnabled(true);
            setSeekBarValue(currentButton.getRotationValue());
        } else {
            seekBar.setEnabled(false);
        }
    }

    /**
     * Clamps to the axis range and maps linearly to progress. For example, 60.0 on X clamps to
     * 30.0, giving ratio 1.0, so progress equals the max; -45.0 on Z gives ratio 0 and progress 0.
     * The int cast truncates.
     */
    private void setSeekBarValue(double value) {
        Axis axis = (Axis)currentButton.getTag();
        double min = axis.min;
        double max = axis.max;
        value = Math.max(value, min);
        value = Math.min(value, max);

        double ratio = (value - min) / (max - min);
        seekBar.setProgress((int)(seekBar.getMax() * ratio));
    }

    /**
     * Inverse of setSeekBarValue: on Z with a max of 1000, progress 250 gives -45 + 0.25 * 90 =
     * -22.5.
     */
    private double progress2Value(int progress) {
        Axis axis = (Axis)currentButton.getTag();
        double min = axis.min;
        double max = axis.max;
        return min + (progress/(double)seekBar.getMax()) * (max-min);
    }

    public void setListener(TransformEditViewListener _listener) {
        listener = _listener;
    }
}
