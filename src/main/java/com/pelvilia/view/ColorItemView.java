/*
 * A horizontal RecyclerView that shows one swatch per entry of colorTable and keeps one selected
 * index. The inner adapter reads colorTable and selectedColorIndex straight from the outer view,
 * so setColotTable and setSelectedColor only replace that state and call notifyDataSetChanged.
 * Tapping a swatch's selection view stores its position, reports its color to
 * mOnColorClickListener and rebinds every row. Selection is stored as a position, not a color, so
 * it stays on the same index when the table is replaced.
 */
package com.pelvilia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotor.R;

/**
 * 色設定リストを表示するカスタムView
 * RecyclerViewを利用し、色表示用のscrollするHolderを表現
 **/
public class ColorItemView extends RecyclerView {

    /**
     * Empty until setColotTable is called, so no items show and getSelectedColor returns null.
     */
    private int[] colorTable = {};
    /**
     * Becomes -1 when the color given to setSelectedColor is not in the table.
     */
    private int selectedColorIndex;
    private LayoutInflater mInflater;
    LinearLayoutManager linearLayoutManager;
    public interface OnColorClickListener{
        void onColorChanged(int color);
    }

    public OnColorClickListener mOnColorClickListener;
    public void setOnColorClickListener(OnColorClickListener listener){
        mOnColorClickListener = listener;
    }

    public ColorItemView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public ColorItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ColorItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mInflater = LayoutInflater.from(context);
        linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(linearLayoutManager);
        ColorEditMenuAdapter colorEditMenuAdapter = new ColorEditMenuAdapter();
        setAdapter(colorEditMenuAdapter);
    }

    /**
     * The array is held by reference. selectedColorIndex is not reset, so it now points at the
     * same position in the new table.
     */
    void setColotTable(int[] colorTable) {
        this.colorTable = colorTable;
        Adapter adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setSelectedColor(int color) {
        // The lookup uses the current table, so call this after setColotTable. For example, with
        // the table {RED, GREEN, BLUE}, GREEN gives 1: row 1 is shown selected and scrolled into
        // view.
        selectedColorIndex = getColorIndex(color);
        Adapter adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        scrollToPosition(selectedColorIndex);
    }

    public Integer getSelectedColor() {
        // The bounds check covers -1 and a table that was shortened after selection.
        if (selectedColorIndex >= 0 && selectedColorIndex < colorTable.length) {
            return colorTable[selectedColorIndex];
        }
        return null;
    }

    private int getColorIndex(int color) {
        // The cast holds only while the adapter installed in initView is in place.
        ColorEditMenuAdapter adapter = (ColorEditMenuAdapter) getAdapter();
        return adapter.getColorIndex(color);
    }

    protected class ColorEditMenuAdapter extends RecyclerView.Adapter<ColorEditMenuAdapter.ViewHolder> {
        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView textColor;
            CheckableImageView selectColor;

            public ViewHolder(View view) {
                super(view);
                textColor = (ImageView) view.findViewById(R.id.color_picker_pallet);
                selectColor = (CheckableImageView) view.findViewById(R.id.color_picker_pallet_selected);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.color_picker_item, parent, false);
            ViewHolder holder = new ViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
            int color = colorTable[position];
            holder.textColor.setBackgroundColor(color);
            // Selection is set on every bind, so a recycled holder drops a stale highlight.
            holder.selectColor.setSelected(selectedColorIndex == position);

            // The click handler captures the bound position. Each click rebinds all rows, which
            // refreshes every captured position.
            holder.selectColor.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The index is written before the listener runs, so a listener that calls
                    // getSelectedColor sees the new color.
                    selectedColorIndex = position;
                    if (mOnColorClickListener != null) mOnColorClickListener.onColorChanged(colorTable[position]);
                    ColorEditMenuAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return colorTable.length;
        }

        /**
         * The first match wins, so a repeated color resolves to its lowest index. An absent color
         * gives -1.
         */
        private int getColorIndex(int color) {
            for (int i = 0; i < colorTable.length; i++) {
                if (colorTable[i] == color) {
                    return i;
                }
            }
            return -1;
        }

    }
}
