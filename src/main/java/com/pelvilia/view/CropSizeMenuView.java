/*
 * An abstract horizontal RecyclerView menu of crop aspect options, where each row is an icon and a
 * label and one position is selected. Subclasses fill the icon, label and TrimmingType arrays in
 * their constructors after super returns. The adapter is installed earlier in initView and reads
 * those arrays only when it binds or counts items. Selection is set by TrimmingType through
 * setSelectedMenuItem or setSelectedTrimmingType, or by tapping an icon, which sends that row's
 * TrimmingType to onCropSizeClickListener. getScrollPos and setScrollPos convert between the
 * horizontal scroll and a pixel offset, assuming each item is edit_effect_menu_icon_width wide.
 */
package com.pelvilia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotor.R;
import com.calnotor.model.Trimming.TrimmingType;

public abstract class CropSizeMenuView extends RecyclerView {

    /**
     * These are parallel to trimmingTypeList: index i in each array describes the same option. The
     * item count comes from the icon array, so the label and type arrays must be at least as long.
     */
    protected int[] sCropSizeMenuIconArrayId;
    protected int[] sCropSizeMenuLabelArrayId;

    protected TrimmingType[] trimmingTypeList;
    /**
     * Starts at 0 and becomes -1 when a TrimmingType is not in trimmingTypeList, which leaves no
     * row highlighted.
     */
    private int selectedItemPosition;
    private LayoutInflater mInflater;
    LinearLayoutManager mLinearLayoutManager;
    private RecyclerView mRecyclerView = null;

    public CropSizeMenuView(Context context) {
        super(context);
        selectedItemPosition = 0;
        initView(context);
    }

    public CropSizeMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedItemPosition = 0;
        initView(context);
    }

    public CropSizeMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        selectedItemPosition = 0;
        initView(context);
    }

    private void initView(Context context) {
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView = this;
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        CropSizeAdapter adapter = new CropSizeAdapter();
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Selecting through this method does not scroll; setScrollToPosition does that separately.
     */
    public void setSelectedMenuItem(TrimmingType trimmingType) {
        selectedItemPosition = getMenuPositionId(trimmingType);
        Adapter adapter = mRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public int getMenuPositionId(TrimmingType trimmingType) {
        // The cast relies on the CropSizeAdapter installed in initView.
        return ((CropSizeAdapter) mRecyclerView.getAdapter()).getMenuPositionId(trimmingType);
    }

    public void setScrollToPosition(TrimmingType trimmingType) {
        int id = getMenuPositionId(trimmingType);
        mRecyclerView.scrollToPosition(id);
    }

    public void setSelectedTrimmingType(TrimmingType type) {
        selectedItemPosition = getMenuPositionId(type);
        Adapter adapter = getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Example with an item width of 100 px: first visible position 3 with its left edge at -40
     * gives 300 + 40 = 340, and position 0 with its left edge at -25 gives 25. With no children
     * laid out, the position is -1 and the offset is 0, so the result is -100.
     */
    public int getScrollPos() {
        // getDimension returns pixels, and the cast truncates any fraction.
        int itemWitdh = (int) getContext().getResources().getDimension(R.dimen.edit_effect_menu_icon_width);
        int pos = 0;

        pos = mLinearLayoutManager.findFirstVisibleItemPosition();
        View topView = mRecyclerView.getChildAt(0);
        int margeSize = 0;
        if (topView != null) {
            // The first attached child sits at or left of 0 when it is partly scrolled off, so
            // negating its left edge gives the hidden part.
            margeSize = topView.getLeft();
        }
        if (pos == 0) {
            margeSize = -margeSize;
        } else {
            margeSize = itemWitdh * pos + (-margeSize);
        }
        return margeSize;
    }

    /**
     * The inverse of getScrollPos. With a width of 100, the input 340 gives position 3 with offset
     * -40, and the input 25 gives position 0 with offset -25.
     */
    public void setScrollPos(int setPos) {
        int scrollPos_X = setPos;
        int itemWitdh = (int) getContext().getResources().getDimension(R.dimen.edit_effect_menu_icon_width);
        int topPadding = 0;
        int pos = 0;
        // Any value below one item width stays at position 0 and uses the whole value as the
        // offset.
        if (setPos < itemWitdh) {
            topPadding = -scrollPos_X;

        } else {
            pos = scrollPos_X / itemWitdh;
            topPadding = (scrollPos_X - pos * itemWitdh);
            topPadding = -topPadding;
        }
        mLinearLayoutManager.scrollToPositionWithOffset(pos, topPadding);
    }

    class CropSizeAdapter extends RecyclerView.Adapter<CropSizeMenuView.ViewHolder> {

        CropSizeAdapter() {
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.view_video_crop_size_menu_holder, parent, false);
            CropSizeMenuView.ViewHolder holder = new CropSizeMenuView.ViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull CropSizeMenuView.ViewHolder holder, final int position) {
            // Each position indexes all three arrays, so they must stay aligned.
            final int iconId = sCropSizeMenuIconArrayId[position];
            final int label = sCropSizeMenuLabelArrayId[position];
            holder.imageIcon.setImageResource(iconId);
            holder.textLabel.setText(label);
            // Both views get the selected state so that the selector drawables and the label show
            // the current option.
            holder.imageIcon.setSelected(selectedItemPosition == position);
            holder.textLabel.setSelected(selectedItemPosition == position);
            // Only the icon receives this listener; a tap on the label does nothing.
            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedItemPosition = position;
                    if (onCropSizeClickListener != null) {
                        onCropSizeClickListener.onCropSizeChanged(trimmingTypeList[position]);
                    }
                    // Rebinding every row moves the highlight to the tapped item.
                    notifyDataSetChanged();
                }
            };
            holder.imageIcon.setOnClickListener(onClickListener);
        }

        @Override
        public int getItemCount() {
            return sCropSizeMenuIconArrayId.length;
        }

        /**
         * First match wins. An absent type gives -1, which scrollToPosition and selection both
         * receive as is.
         */
        private int getMenuPositionId(TrimmingType trimmingType) {
            for (int i = 0; i < trimmingTypeList.length; i++) {
                if (trimmingTypeList[i] == trimmingType) {
                    return i;
                }
            }
            return -1;
        }

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageIcon;
        TextView textLabel;

        public ViewHolder(View view) {
            super(view);
            imageIcon = (ImageView) view.findViewById(R.id.trimming_image);
            textLabel = (TextView) view.findViewById(R.id.trimming_text);
        }
    }

    public interface OnCropSizeClickListener {
        void onCropSizeChanged(TrimmingType trimmingType);
    }

    /**
     * Assigned directly by callers. While it is null, taps only move the highlight.
     */
    public OnCropSizeClickListener onCropSizeClickListener;

    /**
     * The photo variant: ten options, with the icons, labels and types listed in the same order.
     */
    public static class PhotoCropSizeMenuView extends CropSizeMenuView {
        private int sPhotoCropSizeMenuIconArrayId[] = new int[]{
                R.drawable.selector_btn_trimming_selectable_sphere,
                R.drawable.selector_btn_trimming_selectable_free,
                R.drawable.selector_btn_trimming_selectable_1x1,
                R.drawable.selector_btn_trimming_selectable_2x1,
                R.drawable.selector_btn_trimming_selectable_4x3,
                R.drawable.selector_btn_trimming_selectable_6x4,
                R.drawable.selector_btn_trimming_selectable_16x9,
                R.drawable.selector_btn_trimming_selectable_2x3,
                R.drawable.selector_btn_trimming_selectable_3x4,
                R.drawable.selector_btn_trimming_selectable_9x16,
        };

        private int sPhotoCropSizeMenuLabelArrayId[] = new int[]{
            R.string.crop_original,
            R.string.trimming_free,
            R.string.video_edit_crop_square,
            R.string.trimming_2_1,
            R.string.trimming_4_3,
            R.string.trimming_6_4,
            R.string.crop_size_16_9,
            R.string.trimming_2_3,
            R.string.trimming_3_4,
            R.string.crop_size_9_16,
        };

        /**
         * Static, so every instance of this class shares the value; initState resets it to 0.
         */
        private static int mLastFirstVisiblePosition = 0;

        protected int getLastFirstVisiblePosition() {
            return mLastFirstVisiblePosition;
        }

        protected void setLastFirstVisiblePosition(int lastPosition) {
            mLastFirstVisiblePosition = lastPosition;
        }


        private TrimmingType sPhotoTrimmingTypeList[] = new TrimmingType[]{
                TrimmingType.ORIGINAL,
                TrimmingType.FREE,
                TrimmingType.SQUARE,
                TrimmingType.TWO_BY_ONE,
                TrimmingType.FOUR_BY_THREE,
                TrimmingType.SIX_BY_FOUR,
                TrimmingType.SIXTEEN_BY_NINE,
                TrimmingType.TWO_BY_THREE,
                TrimmingType.THREE_BY_FOUR,
                TrimmingType.NINE_BY_SIXTEEN
        };

        public PhotoCropSizeMenuView(Context context) {
            super(context);
            initArray();
        }

        public PhotoCropSizeMenuView(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            initArray();
        }

        public PhotoCropSizeMenuView(Context context, AttributeSet attributeSet, int defStyle) {
            super(context, attributeSet, defStyle);
            initArray();
        }

        /**
         * This subclass's field initializers run only after super returns, so the arrays are ready
         * here but not during CropSizeMenuView's constructor.
         */
        private void initArray() {
            sCropSizeMenuIconArrayId = sPhotoCropSizeMenuIconArrayId;
            sCropSizeMenuLabelArrayId = sPhotoCropSizeMenuLabelArrayId;
            trimmingTypeList = sPhotoTrimmingTypeList;
        }

        public static void initState() {
            mLastFirstVisiblePosition = 0;
        }
    }

    /**
     * The video variant: six options, with the icons, labels and types in matching order.
     */
    public static class VideoCropSizeMenuView extends CropSizeMenuView {
        private int sVideoCropSizeMenuIconArrayId[] = new int[]{
                R.drawable.selector_btn_trimming_selectable_sphere,
                R.drawable.selector_btn_trimming_selectable_1x1,
                R.drawable.selector_btn_trimming_selectable_191x1,
                R.drawable.selector_btn_trimming_selectable_4x5,
                R.drawable.selector_btn_trimming_selectable_9x16,
                R.drawable.selector_btn_trimming_selectable_16x9
        };

        private int sVideoCropSizeMenuLabelArrayId[] = new int[]{
                R.string.crop_original,
                R.string.video_edit_crop_square,
                R.string.crop_size_19_1_1,
                R.string.crop_size_4_5,
                R.string.crop_size_9_16,
                R.string.crop_size_16_9
        };

        private TrimmingType sVideoTrimmingTypeList[] = new TrimmingType[]{
                TrimmingType.ORIGINAL,
                TrimmingType.SQUARE,
                TrimmingType.ONE_POINT_NINE_ONE_BY_ONE,
                TrimmingType.FOUR_BY_FIVE,
                TrimmingType.NINE_BY_SIXTEEN,
                TrimmingType.SIXTEEN_BY_NINE
        };

        public VideoCropSizeMenuView(Context context) {
            super(context);
            initArray();
        }

        public VideoCropSizeMenuView(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            initArray();
        }

        public VideoCropSizeMenuView(Context context, AttributeSet attributeSet, int defStyle) {
            super(context, attributeSet, defStyle);
            initArray();
        }

        /**
         * Runs after super returns, for the same reason as in PhotoCropSizeMenuView.
         */
        private void initArray() {
            sCropSizeMenuIconArrayId = sVideoCropSizeMenuIconArrayId;
            sCropSizeMenuLabelArrayId = sVideoCropSizeMenuLabelArrayId;
            trimmingTypeList = sVideoTrimmingTypeList;
        }
    }
}
