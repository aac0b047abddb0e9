/*
 * Horizontal strip of font samples backed by the FontManager instance. For each position the
 * adapter asks the manager for the item count, typeface and title, and selectedItemPosition
 * decides which label is drawn as selected. A tap stores its position, redraws the rows and
 * reports that position's typeface. setSelectedFont uses the same manager to map a typeface back
 * to an index and scrolls to it.
 */
package com.pelvilia.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotor.R;
import com.calnotor.utils.FontManager;

/**
 * テロップのフォント選択コントローラ
 * ・一覧表示
 */
public class VideoTelopFontView extends RecyclerView {
    /**
     * Index into FontManager's list, shared by the adapter and setSelectedFont. Each bound row
     * compares it with its own position to set the selected state.
     */
    private int selectedItemPosition;

    private FontManager mFontManager;
    LinearLayoutManager linearLayoutManager;
    private LayoutInflater mInflater;

    public interface OnFontTypeClickListener {
        void onFontTypeChanged(Typeface type);
    }

    public void setOnFontTypeClickListener(OnFontTypeClickListener onFontTypeClickListener) {
        this.onFontTypeClickListener = onFontTypeClickListener;
    }

    /**
     * Can be set directly or through the setter. While it is null, a tap only moves the highlight.
     */
    public OnFontTypeClickListener onFontTypeClickListener;

    protected class FontEditMenuAdapter extends RecyclerView.Adapter<FontEditMenuAdapter.ViewHolder> {

        @NonNull
        @Override
        public VideoTelopFontView.FontEditMenuAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.video_telop_font_item, parent, false);
            return new FontEditMenuAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull FontEditMenuAdapter.ViewHolder holder, final int position) {
            // The typeface and the title come from the same index, so each label is drawn in the
            // font it names.
            holder.fontLabel.setTypeface(mFontManager.getTypeface(position));
            holder.fontLabel.setText(mFontManager.getFontTitle(position));

            holder.fontLabel.setSelected((selectedItemPosition) == position);
            holder.fontLabel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position captured when the row was bound is stored. notifyDataSetChanged
                    // then rebinds the rows, which clears the old highlight and draws the new one.
                    selectedItemPosition = position;
                    notifyDataSetChanged();
                    if(onFontTypeClickListener != null) {
                        onFontTypeClickListener.onFontTypeChanged(mFontManager.getTypeface(position));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mFontManager.getCount();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView fontLabel;

            public ViewHolder(View view) {
                super(view);
                fontLabel = view.findViewById(R.id.font_item);
            }
        }
    }

    public VideoTelopFontView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public VideoTelopFontView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VideoTelopFontView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * mFontManager and mInflater are assigned before setAdapter, because the adapter's methods
     * read both fields.
     */
    private void initView(Context context) {
        mFontManager = FontManager.getInstance(context);
        mInflater = LayoutInflater.from(context);
        linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        setLayoutManager(linearLayoutManager);
        setAdapter(new FontEditMenuAdapter());

        // The first font is selected at startup. The adapter already exists at this point, so the
        // redraw in setSelectedFont runs.
        setSelectedFont(mFontManager.getTypeface(0));
    }

    public void setSelectedFont(Typeface font){
        RecyclerView.Adapter adp = getAdapter();
        // The selection becomes whatever index the manager returns for font. No listener is
        // called, so a selection set from outside is not reported back.
        selectedItemPosition = mFontManager.getIndex(font);
        scrollToPosition(selectedItemPosition);

        if(adp != null) {
            adp.notifyDataSetChanged();
        }
    }

}
