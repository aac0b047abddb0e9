/*
 * Horizontal picker over a fixed list of theme types with one selected entry. selectedThemeType is
 * shared by the outer view and the adapter, and each bind draws its highlight from it. A tapped
 * row updates the selection, sends an analytics event, rebinds every row and calls onChanged.
 * setThemeType and setThemeIcons replace state and rebind without calling onChanged. The confirm
 * button reports onCompleted.
 */
package com.pelvilia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotor.R;
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.FAUtil;
import com.pelvilia.model.videojoin.VideoJoinThemeType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoJoinThemeEditView extends FrameLayout {
    /**
     * The order of this list is the adapter's position order, so row 0 is always None.
     */
    private static final List<VideoJoinThemeType> themeList = Arrays.asList(
            VideoJoinThemeType.None,
            VideoJoinThemeType.Vivid,
            VideoJoinThemeType.Monochrome,
            VideoJoinThemeType.Retro,
            VideoJoinThemeType.ToyCamera
            );

    public interface VideoJoinThemeEditViewListener {
        void onCompleted(VideoJoinThemeEditView view);
        void onChanged(VideoJoinThemeEditView view, VideoJoinThemeType type);
    }

    private VideoJoinThemeEditViewListener listener;
    private RecyclerView themeListView;
    private LayoutInflater mInflater;

    /**
     * This stays None until setThemeType or a row tap changes it.
     */
    private VideoJoinThemeType selectedThemeType = VideoJoinThemeType.None;
    /**
     * The map starts empty, so rows bound before setThemeIcons get a null bitmap. setThemeIcons
     * stores the given map itself rather than a copy.
     */
    private Map<VideoJoinThemeType, Bitmap> themeIcons = new HashMap<>();

    public VideoJoinThemeEditView(Context context) {
        super(context);
        initView(context);
    }

    public VideoJoinThemeEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.view_video_join_theme, this);

        findViewById(R.id.theme_confirm).setOnClickListener(v -> {
            if (listener != null) {
                listener.onCompleted(this);
            }
        });

        themeListView = (RecyclerView) findViewById(R.id.theme_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        themeListView.setLayoutManager(layoutManager);
        themeListView.setAdapter(new VideoJoinThemeAdapter());
    }

    public void setListener(VideoJoinThemeEditViewListener listener) {
        this.listener = listener;
    }

    public VideoJoinThemeType getThemeType() {
        return selectedThemeType;
    }

    public void setThemeType(VideoJoinThemeType themeType) {
        this.selectedThemeType = themeType;
        // A rebind is needed because each row's highlight is computed only while binding; without
        // it, visible rows keep their old border.
        themeListView.getAdapter().notifyDataSetChanged();
    }

    public void setThemeIcons(Map<VideoJoinThemeType, Bitmap> themeIcons) {
        this.themeIcons = themeIcons;
        themeListView.getAdapter().notifyDataSetChanged();
    }

    private class VideoJoinThemeAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.viewholder_theme_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            VideoJoinThemeType themeType = themeList.get(position);
            holder.textLabel.setText(themeType.getTitleId());
            // A theme with no entry in the map gets null from HashMap.get, which clears the icon.
            holder.imageIcon.setImageBitmap(themeIcons.get(themeType));
            // The bound type is compared by reference against the current selection.
            holder.setSelected(selectedThemeType == themeType);

            // The click listener is set again on each bind, so a recycled holder always acts for
            // the type at its current position.
            holder.itemView.setOnClickListener(v -> {
                // When the gate returns false the tap is ignored completely: no selection change,
                // event or callback.
                if (!CheckClickable.isClickable()) {
                    return;
                }
                selectedThemeType = themeType;
                FAUtil.sendEvent(FAUtil.getVideoJoinTheme(themeType));
                // Every row is rebound so the old row loses its border and the new one gains it.
                // This runs before onChanged, so getThemeType already returns the new type inside
                // the callback.
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onChanged(VideoJoinThemeEditView.this, themeType);
                }
            });

        }

        @Override
        public int getItemCount() {
            return themeList.size();
        }
    }

    /**
     * The class is static, so holders keep no reference to the outer view.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageIcon;
        TextView textLabel;
        View selectedBorder;

        public ViewHolder(View itemView) {
            super(itemView);
            imageIcon = (ImageView) itemView.findViewById(R.id.theme_icon);
            textLabel = (TextView) itemView.findViewById(R.id.theme_name);
            selectedBorder = itemView.findViewById(R.id.selected_border);

            // The radius is read once per holder. getOutline uses the view's current size each
            // time, so the rounded clip follows any resize of the icon.
            final float itemRoundRadius = itemView.getContext().getResources().getDimension(R.dimen.video_join_theme_icon_round_radius);
            ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), itemRoundRadius);
                }
            };
            imageIcon.setOutlineProvider(viewOutlineProvider);
            imageIcon.setClipToOutline(true);

        }

        public void setSelected(boolean selected) {
            textLabel.setSelected(selected);
            // INVISIBLE rather than GONE keeps the border's space, so a row does not change size
            // when it is selected.
            selectedBorder.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }

    }

}
