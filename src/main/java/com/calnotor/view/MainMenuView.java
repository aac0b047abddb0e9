/*
 * Shows an abstract horizontal strip of menu icons in a RecyclerView, highlights one selected
 * entry and reports taps to a listener. A subclass calls initView with parallel arrays of icon
 * resources and MenuItem values, and implements onBindedViewHolder to adjust each bound cell.
 * Scrolling is tracked as a pixel offset computed from the first visible cell and a fixed cell
 * width. A static copy of that offset lets a newly built menu reopen at the same place. Prev and
 * next buttons step the strip by half a cell, and their visibility is recomputed after every
 * scroll.
 */
package com.calnotor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.util.Logger;
import com.calnotor.R;

public abstract class MainMenuView extends FrameLayout {
    
    private static final Logger LOG = new Logger(MainMenuView.class.getSimpleName());
    private RecyclerView mRecyclerView = null;
    /**
     * Static, so every instance shares it. Despite the name, it holds the pixel offset returned by
     * getScrollPos, which initView restores.
     */
    private static int mLastFirstVisiblePosition = 0;
    
    /**
     * Resets the shared offset so the next menu built by initView starts scrolled to its left
     * edge.
     */
    public static void initState() {
        mLastFirstVisiblePosition = 0;
    }

    /**
     * Set in initView, and both getScrollPos and setScrollPos use it, so initView must have run
     * first.
     */
    LinearLayoutManager linearLayoutManager;

    public enum MenuItem {
        PROJECTION,
        FILTER,
        IMAGE_CORRECT,
        VIDEO_TRIM,
        BGM,
        WIPE,
        CROP_SIZE,
        VIDEO_TELOP,
    }
    /**
     * Index into menuItemList of the highlighted cell. It is -1 when setSelectedMenuItem got an
     * item not in the list, and then no cell is highlighted.
     */
    private int selectedItemPosition = 0;
    private LayoutInflater mInflater;

    public OnMainMenuClickListener mOnMainMenuClickListener;

    private View prevButton, nextButton;

    /**
     * Paired by index with menuIconIdList. It must have at least as many entries, since binding
     * reads menuItemList[position] for every position counted from the icon array.
     */
    MenuItem[] menuItemList;
    int[] menuIconIdList;


    public class MainEditMenuAdapter extends RecyclerView.Adapter<MainEditMenuAdapter.ViewHolder> {
        protected MainEditMenuAdapter() {
        }

        /**
         * Linear search that returns the first index holding menuItem, or -1 when it is absent.
         */
        private int getMenuPositionId(MenuItem menuItem) {
            for (int i = 0; i < menuItemList.length; i++) {
                if (menuItemList[i] == menuItem) {
                    return i;
                }
            }
            return -1;
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = mInflater.inflate(R.layout.view_main_menu_holder, parent, false);
            ViewHolder viewHolder = new ViewHolder(inflate);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The icon and the selected state come from the same index, so cell N shows icon N and
            // is highlighted only when N equals selectedItemPosition.
            int iconId = menuIconIdList[position];
            holder.imageIcon.setImageResource(iconId);
            boolean bSelected = selectedItemPosition == position;
            holder.imageIcon.setSelected(bSelected);
            holder.menuButton.setSelected(bSelected);
            MenuItem item = menuItemList[position];
            // A tap does not move the highlight; only setSelectedMenuItem changes
            // selectedItemPosition.
            holder.imageIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving the current offset lets a menu later built through initView reopen at
                    // this scroll place.
                    mLastFirstVisiblePosition = getScrollPos();
                    if (mOnMainMenuClickListener != null) {
                        mOnMainMenuClickListener.onMainMenuChanged(item);
                    }
                    // Rebinds every cell so selection states reflect any change the listener made.
                    MainEditMenuAdapter.this.notifyDataSetChanged();
                }
            });
            // Called last, after the default icon, selection and click handler are set, so the
            // subclass hook can override any of them.
            MainMenuView.this.onBindedViewHolder(holder, item);
        }

        @Override
        public int getItemCount() {
            return menuIconIdList.length;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageIcon;
            FrameLayout menuButton;

            public ViewHolder(View itemView) {
                super(itemView);
                imageIcon = (ImageView) itemView.findViewById(R.id.menu_image);
                menuButton = (FrameLayout) itemView.findViewById(R.id.menu_button);
            }

            private boolean mIsEnabled = false;
            /**
             * Keeps its own flag because isEnabled reports this flag rather than reading the child
             * views.
             */
            public void setEnabled(boolean isEnabled) {
                mIsEnabled = isEnabled;
                imageIcon.setEnabled(isEnabled);
                menuButton.setEnabled(isEnabled);
            }

            public boolean isEnabled() { return mIsEnabled; }
        }
    }


    public MainMenuView(Context context) {
        super(context);
    }

    public MainMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Goes through the adapter, so it fails with a NullPointerException if called before initView
     * has set the RecyclerView.
     */
    public int getMenuPositionId(MenuItem menuItem) {
        MainEditMenuAdapter adapter = (MainEditMenuAdapter)mRecyclerView.getAdapter();
        return adapter.getMenuPositionId(menuItem);
    }

    /**
     * Must run once before any other method that touches the list. The arrays are kept by
     * reference, not copied.
     */
    protected void initView(Context context, int[] menuIconIdList, MenuItem[] menuItemList) {
        mInflater = LayoutInflater.from(context);
        View view = mInflater.inflate(R.layout.view_main_menu, this);
        linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        this.menuIconIdList = menuIconIdList;
        this.menuItemList = menuItemList;
        mRecyclerView.setAdapter(new MainEditMenuAdapter());
        // Restores the shared offset, which comes from the last tap, or is 0 after initState or
        // setScrollToPosition.
        setScrollPos(mLastFirstVisiblePosition);

        prevButton = findViewById(R.id.prev_button);
        nextButton = findViewById(R.id.next_button);
        // Every scroll computation assumes each cell is exactly this wide. Cells of another width
        // would put the computed offsets out of step with the real layout.
        final int cellWidth = (int) getContext().getResources().getDimension(R.dimen.edit_effect_menu_icon_width);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int scrollPos = getScrollPos();
                // Each press moves half a cell, so with a 120 px cell it moves 60 px. A result
                // below 0 goes to setScrollPos, which then uses a positive offset for item 0.
                int newPos = scrollPos - cellWidth / 2;
                setScrollPos(newPos);
                // scrollToPositionWithOffset only takes effect at the next layout pass. The
                // visibility check is therefore posted to run after the move, instead of reading
                // the old position.
                post(new Runnable() {
                    @Override
                    public void run() {
                        checkScrollButtonVisible();
                    }
                });
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int scrollPos = getScrollPos();
                int newPos = scrollPos + cellWidth / 2;
                setScrollPos(newPos);
                post(new Runnable() {
                    @Override
                    public void run() {
                        checkScrollButtonVisible();
                    }
                });
            }
        });
        // Keeps button visibility current during finger drags and flings as well as button steps.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                checkScrollButtonVisible();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                checkScrollButtonVisible();
            }
        });
    }

    /**
     * Scrolls just enough to bring the item into view and clears the shared offset, so a menu
     * later built by initView starts at the left edge rather than here.
     */
    public void setScrollToPosition(final MenuItem itemPosition) {
        int pos = getMenuPositionId(itemPosition);
        mRecyclerView.scrollToPosition(pos);
        mLastFirstVisiblePosition = 0;
    }

    /**
     * Refreshes all cells. An item missing from the list gives -1, which clears the highlight.
     */
    public void setSelectedMenuItem(MenuItem item) {
        int position = getMenuPositionId(item);
        selectedItemPosition = position;
        MainEditMenuAdapter adapter = (MainEditMenuAdapter) mRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setOnMainMenuClickListener(OnMainMenuClickListener mListener) {
        this.mOnMainMenuClickListener = mListener;
    }

    public interface OnMainMenuClickListener {
        void onMainMenuChanged(MenuItem item);
    }

    /**
     * Returns null when no holder is bound for that position, such as an item scrolled out of
     * view.
     */
    public View getMenuItemView(MenuItem menuItem) {
        int pos = getMenuPositionId(menuItem);
        RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(pos);
        if (holder == null) {
            return null;
        }
        return holder.itemView;
    }

    /**
     * Subclass hook run at the end of each bind with the cell and the MenuItem it shows.
     */
    protected abstract void onBindedViewHolder(MainEditMenuAdapter.ViewHolder holder, MenuItem menuItem);
    /**
     * Converts the first visible position and its left edge into a pixel offset from the strip's
     * start, treating child 0 as that first visible cell. With a 120 px cell, first visible index
     * 3 and a left edge of -40, it returns 40 + 360 = 400.
     */
    public int getScrollPos() {
        int cellWidth = (int) (getContext().getResources().getDimension(R.dimen.edit_effect_menu_icon_width));
        int itemPos = linearLayoutManager.findFirstVisibleItemPosition();
        View childView = mRecyclerView.getChildAt(0);
        int left = childView == null ? 0 : childView.getLeft();
        if (itemPos == 0) {
            return -left;
        }
        return -left + cellWidth * itemPos;
    }

    /**
     * Inverse of getScrollPos: it splits pixels into a cell index and an in-cell offset. 400 with
     * a 120 px cell gives index 3 and offset -40. Values under one cell, including negative ones,
     * stay on index 0 with offset -pos.
     */
    public void setScrollPos(int pos) {
        int cellWidth = (int) (getContext().getResources().getDimension(R.dimen.edit_effect_menu_icon_width));
        int i, top;
        if (pos < cellWidth) {
            i = 0;
            top = -pos;
        } else {
            i = pos / cellWidth;
            top = -(pos - i * cellWidth);
        }
        linearLayoutManager.scrollToPositionWithOffset(i, top);

    }

    /**
     * Hides both buttons when all cells fit. Otherwise offset is half the blank margin around an
     * icon in its cell. With a 120 px cell and an 80 px icon (offset 20), eight items (960 px) in
     * a 600 px view show prev once scrolled at least 20 px, and show next while the offset is at
     * most 340.
     */
    protected void checkScrollButtonVisible() {
        int viewWidth = getWidth();
        int cellWidth = (int) (getContext().getResources().getDimension(R.dimen.edit_effect_menu_icon_width));
        int iconWidth = (int) (getContext().getResources().getDimension(R.dimen.edit_effect_menu_icon_size));

        int maxScroll = menuIconIdList.length * cellWidth;
        if (viewWidth >= maxScroll) {
            prevButton.setVisibility(INVISIBLE);
            nextButton.setVisibility(INVISIBLE);
        } else {
            int scrollPos = getScrollPos();
            int offset = (cellWidth - iconWidth) / 2;
            boolean hasPrev = scrollPos >= offset;
            prevButton.setVisibility(hasPrev ? VISIBLE : INVISIBLE);
            boolean hasNext = scrollPos <= maxScroll - viewWidth - offset;
            nextButton.setVisibility(hasNext ? VISIBLE : INVISIBLE);
        }
    }
}
