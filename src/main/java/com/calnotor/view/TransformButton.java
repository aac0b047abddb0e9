/*
 * A compound button inflated from a layout holds an icon, a border, a rotation readout and a
 * change mark, and recomputes their visibility after every change to state. Selected shows the
 * rotation text and the active border and hides the icon; unselected shows the icon with the plain
 * border. The change mark appears whenever the rotation is non-zero. Clicks on the inner main
 * button are forwarded with this view as the source.
 */
package com.calnotor.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotor.R;

public class TransformButton extends FrameLayout {
    private Drawable selectedBoaderImage;
    private Drawable boaderImage;
    /**
     * Zero means no rotation; any other value shows the change mark.
     */
    private double rotationValue = 0.0;

    public TransformButton(Context context) {
        super(context);
        initView(context);
    }

    public TransformButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_transform_button, this);

        ImageView image = (ImageView) findViewById(R.id.main_image);
        selectedBoaderImage =  getContext().getResources().getDrawable(R.mipmap.icon_ol_active);
        boaderImage =  getContext().getResources().getDrawable(R.mipmap.icon_ol);

        // Runs after inflation so that every child view looked up here already exists.
        updateVisible();
    }



    public void setIconImage(int resId) {
        ImageView image = (ImageView) findViewById(R.id.main_image);
        image.setImageResource(resId);
        updateVisible();
    }

    public void setRotationValue(double value) {
        rotationValue = value;
        TextView rotationValue = (TextView) findViewById(R.id.rotation_value);
        // "%.0f" rounds to a whole number in the default locale, e.g. 12.6 shows as "13".
        rotationValue.setText(String.format("%.0f", this.rotationValue));
        updateVisible();
    }

    public double getRotationValue() {
        return rotationValue;
    }

    private void updateVisible() {
        ImageView mainImageView = (ImageView) findViewById(R.id.main_image);
        ImageView borderImageView = (ImageView) findViewById(R.id.border_image);
        View rotationValueView = findViewById(R.id.rotation_value);
        View changeMark = findViewById(R.id.change_mark);

        // The comparison is exact, so a value such as 0.3 shows the mark even though the text
        // reads "0".
        if (rotationValue == 0.0) {
            changeMark.setVisibility(View.INVISIBLE);
        } else {
            changeMark.setVisibility(View.VISIBLE);
        }


        boolean isSelected = isSelected();
        rotationValueView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        borderImageView.setImageDrawable(isSelected ? selectedBoaderImage : boaderImage);
        mainImageView.setVisibility(isSelected ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void setSelected(boolean selected) {
        // The superclass is updated first so that isSelected() inside updateVisible reads the new
        // state.
        super.setSelected(selected);
        updateVisible();
    }

    @Override
    public void setOnClickListener(final OnClickListener onClick) {
        // The wrapper reports TransformButton.this rather than the inner view, so listeners see
        // the compound button; a null listener leaves a wrapper that does nothing.
        OnClickListener onClickListener = new OnClickListener() {
            public void onClick(View v) {
                if(onClick != null) {
                    onClick.onClick(TransformButton.this);
                }
            }
        };

        View mainButton = findViewById(R.id.main_button);
        // Only the inner main_button receives clicks; the FrameLayout itself keeps its own
        // listener.
        mainButton.setOnClickListener(onClickListener);
    }
}
