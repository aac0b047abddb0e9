/*
 * Header bar above a home media list holding a photo/video toggle, a projection or selection-type
 * popup and a display-mode popup; it keeps the chosen type, mode and projection in fields and
 * reports each change through one HomeListHeaderListener. The projection popup's items are read as
 * selection types while the view is in all-view state and as projection types otherwise, and the
 * button's title and enabled look are recomputed from the list type, the all-view flag, the edited
 * type and the selected count. The display mode is saved in private shared preferences on every
 * choice and read back when the view is built, and onScrolled slides the header off the top in
 * step with list scrolling.
 */
package com.calnotor.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.adapter.ModeSpinnerAdapter;
import com.calnotor.adapter.ProjectionSpinnerAdapter;
import com.calnotor.model.MediaItem.ProjectionType;
import com.calnotor.utils.FAUtil;

public class HomeListHeaderView extends ConstraintLayout {
    private final static Logger LOG = new Logger(HomeListHeaderView.class.getSimpleName());
    /**
     * Preferences key for the display mode; its stored value is a HomeListMode constant name.
     */
    public static String SELECT_MODE = "home_list_header_select_mode";

    /**
     * Receives each user choice from the header; the view holds a single listener, set through
     * setListener.
     */
    public interface HomeListHeaderListener {
        public void onProjectionSelected(ProjectionType projectionType);
        public void onListModeSelected(HomeListMode mode);
        public void onSelectionTypeSelected(boolean selectBoolean);
        public void onListTypeSelected(HomeListType listType);
        public void onModeButtonTapped();
    };

    /**
     * Display modes; declaration order matters because initView uses ordinal() as the mode adapter
     * position.
     */
    public enum HomeListMode {
        Timeline(R.string.edit_sort_timeline),
        Thumbnail(R.string.edit_sort_thumb),
        Flat(R.string.edit_sort_flat);

        private final int titleId;
        HomeListMode(int titleId) {
            this.titleId = titleId;
        }

        public int getTitleId() {
            return titleId;
        }
    }

    public enum HomeListType {
        PhotoList,
        VideoList
    }

    /**
     * Current choices, starting as photo list, timeline mode and no projection until the user or
     * the stored preference changes them.
     */
    private HomeListType homeListType = HomeListType.PhotoList;
    private HomeListMode homeListMode = HomeListMode.Timeline;
    private ProjectionType homeProjectionType = ProjectionType.ProjectionTypeNone;
    HomeTabView.HomeEditedType homeEditedType = HomeTabView.HomeEditedType.All;
    private HomeListHeaderListener listener;
    private ProjectionSpinnerAdapter projectionAdapter;
    private ListPopupWindow projectionPopup;
    private ModeSpinnerAdapter modeAdapter;
    private ListPopupWindow modePopup;
    /**
     * Set when a popup opens and cleared 100 ms after it dismisses; while set, taps on the
     * matching button do nothing.
     */
    private boolean modeShowing = false;
    private boolean projectionShowing = false;
    /**
     * Chooses how the projection adapter's items are read: selection types when true, projection
     * types when false.
     */
    private boolean isAllView = true;
    /**
     * Number of selected items, shown in the projection button title only for the video list in
     * all-view state.
     */
    private int selectedCount = 0;

    public HomeListHeaderView(Context context) {
        this(context, null);
    }

    public HomeListHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeListHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        // Inflates into this view with attach set to true, so the findViewById calls below resolve
        // the header's own children.
        LayoutInflater.from(context).inflate(R.layout.view_home_list_header, this, true);

        final ImageButton videoButton = (ImageButton) findViewById(R.id.video_button);
        final ImageButton photoButton = (ImageButton) findViewById(R.id.photo_button);
        // Starts with photo selected, matching the homeListType default.
        photoButton.setSelected(true);
        videoButton.setSaveEnabled(false);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoButton.setSelected(true);
                photoButton.setSelected(false);
                homeListType = HomeListType.VideoList;
                if (listener != null) {
                    listener.onListTypeSelected(homeListType);
                }
                // Switching to the video list while split projection is active resets the
                // projection to position 0, which also dismisses the popup and notifies the
                // listener.
                if (getHomeProjectionType() == ProjectionType.ProjectionTypeSplit) {
                    onProjectionSelected(0);
                }
            }
        });

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoButton.setSelected(false);
                photoButton.setSelected(true);
                homeListType = HomeListType.PhotoList;
                if (listener != null) {
                    listener.onListTypeSelected(homeListType);
                }
            }
        });

        final Button projectionButton = (Button) findViewById(R.id.projection_button);
        projectionAdapter = new ProjectionSpinnerAdapter(context);
        projectionPopup = new ListPopupWindow(context);
        projectionPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_black)));
        projectionPopup.setAdapter(projectionAdapter);
        projectionPopup.setAnchorView(findViewById(R.id.projection_anchor));
        projectionPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Analytics category: position 1 is sent as range and any other position as one by
                // one, before the selection is applied.
                String category = "";
                if (position == 1) {
                    category = "range";
                } else {
                    category = "one_by_one";
                }
                FAUtil.sendEvent(category);
                onProjectionSelected(position);
            }
        });
        projectionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                projectionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_pull_down, 0);
                // The flag is cleared after a 100 ms delay on a new Handler, so a button tap
                // landing in that window does not reopen the popup straight away.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        projectionShowing = false;
                    }
                }, 100);
            }
        });
        projectionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the popup only when it is not already flagged as showing, and switches the
                // arrow icon to its open variant.
                if (!projectionShowing) {
                    projectionShowing = true;
                    projectionPopup.show();
                    projectionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_pull_down_b, 0);
                }
            }
        });

        final ImageButton modeButton = (ImageButton) findViewById(R.id.mode_button);
        modeAdapter = new ModeSpinnerAdapter(context);
        modePopup = new ListPopupWindow(context);
        modePopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_black)));
        modePopup.setAdapter(modeAdapter);
        modePopup.setAnchorView(findViewById(R.id.mode_anchor));
        modePopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onModeSelected(position);
            }
        });
        modePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        modeShowing = false;
                    }
                }, 100);
            }
        });
        modeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!modeShowing) {
                    modeShowing = true;
                    modePopup.show();
                    listener.onModeButtonTapped();
                }
            }
        });

        // Restores the saved mode with Timeline as the default; valueOf throws
        // IllegalArgumentException for a stored string that is not a HomeListMode name, so only
        // values written by onModeSelected via name() belong under this key.
        SharedPreferences sharedPreferences = context.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        HomeListMode mode = HomeListMode.valueOf(sharedPreferences.getString(SELECT_MODE, "Timeline"));
        homeListMode = mode;
        // Uses the enum ordinal as the adapter position, the same position onModeSelected reads
        // back as a HomeListMode.
        modeAdapter.setSelectedIndex(mode.ordinal());
        setModeButtonImage(mode);
    }

    public void setHomeEditedType(HomeTabView.HomeEditedType editedType) {
        this.homeEditedType = editedType;
        updateProjectionButtonEnable();
    }

    /**
     * Three cases: outside all-view with the Exported edited type the button is dimmed to 0.3
     * alpha, disabled and loses its arrow; outside all-view otherwise it is opaque, enabled and
     * shows the arrow; in all-view it stays opaque but is disabled without arrow for the video
     * list and enabled with arrow for the photo list.
     */
    public void updateProjectionButtonEnable() {
        Button projectionButton = (Button) findViewById(R.id.projection_button);
        if (!isAllView && HomeTabView.HomeEditedType.Exported.equals(homeEditedType)) {
            projectionButton.setAlpha(0.3f);
            projectionButton.setEnabled(false);
            projectionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else if (!isAllView){
            projectionButton.setAlpha(1.0f);
            projectionButton.setEnabled(true);
            projectionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_pull_down, 0);
        } else {
            projectionButton.setAlpha(1.0f);
            if (homeListType == HomeListType.VideoList) {
                projectionButton.setEnabled(false);
                projectionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                projectionButton.setEnabled(true);
                projectionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_pull_down, 0);
            }
        }
    }

    public void setListener(HomeListHeaderListener listener) {
        this.listener = listener;
    }

    public HomeListType getHomeListType() {
        return homeListType;
    }

    public HomeListMode getHomeListMode() {
        return homeListMode;
    }

    public ProjectionType getHomeProjectionType() {
        return homeProjectionType;
    }

    /**
     * Also switches the adapter's item set without refreshing the title;
     * updateProjectionButtonTitle later clamps an index past the new item count back to 0.
     */
    public void setAllView(boolean isAll) {
        this.isAllView = isAll;
        projectionAdapter.setAllView(isAll);
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
        updateProjectionButtonTitle();
    }

    /**
     * Stores the position in the adapter before refreshing the title, since
     * updateProjectionButtonTitle reads the adapter's selected index; the item at that position
     * then goes to the listener as a selection boolean in all-view state, or is kept in
     * homeProjectionType and sent as a projection otherwise. Reached from the popup and from the
     * video toggle.
     */
    public void onProjectionSelected(int position) {
        projectionAdapter.setSelectedIndex(position);
        projectionAdapter.notifyDataSetChanged();
        projectionPopup.dismiss();

        Button projectionButton = (Button) findViewById(R.id.projection_button);
        updateProjectionButtonTitle();
        if (isAllView) {
            ProjectionSpinnerAdapter.SelectionType type = (ProjectionSpinnerAdapter.SelectionType)projectionAdapter.getItem(position);
            if (listener != null) {
                listener.onSelectionTypeSelected(type.getSelectType());
            }
        } else {
            homeProjectionType = (ProjectionType)projectionAdapter.getItem(position);
            if (listener != null) {
                listener.onProjectionSelected(homeProjectionType);
            }
        }
    }

    public void setTitile(int titleId) {
        Button projectionButton = (Button) findViewById(R.id.projection_button);
        projectionButton.setText(titleId);
    }

    public void updateProjectionButtonTitle() {
        Button projectionButton = (Button) findViewById(R.id.projection_button);
        // For the video list in all-view state the title shows the selection count: a prompt at
        // zero, otherwise the two strings joined and then used as a format string with
        // selectedCount.
        if (homeListType == HomeListType.VideoList && isAllView) {
            if (selectedCount == 0) {
                projectionButton.setText(getResources().getText(R.string.timelapse_select_one));
            } else {
                String selectDataTitle = String.format("%s%s",getResources().getText(R.string.timelapse_data_Selected), getResources().getText(R.string.timelapse_select_data_count));
                projectionButton.setText(String.format(selectDataTitle, selectedCount));
            }
        } else {
            Object obj;
            int selectedIndex = projectionAdapter.getSelectedIndex();
            // An index at or past the adapter's count falls back to 0, e.g. index 2 after the item
            // count dropped to 2.
            if (selectedIndex >= projectionAdapter.getCount()) {
                selectedIndex = 0;
            }
            obj = projectionAdapter.getItem(selectedIndex);
            // Items of either class carry a title resource; any other object leaves the text
            // unchanged.
            if (obj instanceof ProjectionSpinnerAdapter.SelectionType) {
                ProjectionSpinnerAdapter.SelectionType type = (ProjectionSpinnerAdapter.SelectionType)obj;
                projectionButton.setText(getResources().getText(type.getTitleId()));
            } else if (obj instanceof ProjectionType) {
                ProjectionType type = (ProjectionType)obj;
                projectionButton.setText(getResources().getText(type.getTitleId()));
            }
        }
        // Enabled state is refreshed on every title update, so list-type and count changes reach
        // both.
        updateProjectionButtonEnable();
    }

    private void onModeSelected(int position) {
        // The adapter item is cast straight to HomeListMode, so the mode adapter has to return
        // enum constants at each position.
        homeListMode = (HomeListMode)modeAdapter.getItem(position);

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SELECT_MODE, homeListMode.name());
        // commit writes synchronously, so the new mode is stored before the button image changes
        // and the listener is told.
        editor.commit();

        setModeButtonImage(homeListMode);

        modeAdapter.setSelectedIndex(position);
        modeAdapter.notifyDataSetChanged();
        modePopup.dismiss();

        if (listener != null) {
            listener.onListModeSelected(homeListMode);
        }
    }

    private void setModeButtonImage(HomeListMode mode) {
        ImageButton modeButton = (ImageButton) findViewById(R.id.mode_button);
        switch (mode) {
            case Thumbnail:
                modeButton.setImageResource(R.drawable.ic_icons_view_thumb_type_a);
                break;
            case Flat:
                modeButton.setImageResource(R.drawable.ic_icons_view_360_type_a);
                break;
            case Timeline:
                modeButton.setImageResource(R.drawable.ic_icons_view_flex_type_a);
                break;
        }
    }

    public void onScrolled(RecyclerView recyclerView, int dy) {
        // offset is the proposed translation, current translationY minus dy, and the result is
        // clamped to the range from -height to 0. With height 100 and translation -20: dy 30 gives
        // -50, dy 90 gives -110 clamped to -100, and dy -30 gives 10 clamped to 0.
        float offset = -(dy - getTranslationY());
        if (-offset > getHeight()) {
            setTranslationY(-getHeight());
        } else if (offset > 0) {
            setTranslationY(0);
        } else {
            setTranslationY(-(dy - getTranslationY()));
        }
    }

    public void updateProjectionSelectView(boolean visibleDualScreen) {
        // Only forwards the flag to the adapter; the button title is not refreshed here.
        projectionAdapter.setVisibleDualScreen(visibleDualScreen);
    }
}
