/*
 * Shows a stamp picker panel and lets the user place stamp bitmaps on a DecorationView, adjust
 * them, and commit them into the activity's stamp list. A single shared instance is used.
 * onCreateView inflates the panel, fills static resource tables, forces portrait and swaps
 * toolbars. A thumbnail tap decodes the full stamp and puts it into editable mode through
 * makeDecor. The check button, an outside tap or back then commits it through fixDecor. Stamps
 * committed in a session go on mDecorStack, and removals of other stamps go on mRemoveDecorStack.
 * onBackClicked hands both stacks to Editor, then switches to StampTextSelectState.
 */
package com.calnotor.edit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.util.LocalizationUtil;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.model.SightPosition;
import com.calnotor.model.Stamp;
import com.calnotor.model.TextStamp;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.ToolBarUtil;
import com.calnotor.view.DecorationView;
import com.calnotor.view.RepeatableToast;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Stack;

/**
 * One object implements the panel, tap, long-tap, move, toast-cancel and DecorationView listener
 * callbacks, so every event about the stamp being edited arrives here and shares the fields below.
 */
public class StampEditState implements EditState, EditState.ObjectTappable, EditState.ObjectMove, ToolStateContext, RepeatableToast.OnCancelListener, DecorationView.DecorationViewListener {
    /**
     * Milliseconds, passed to setDuration for both the fold and unfold slide animations.
     */
    private static final int ANIMATION_TIME = 300;

    private final boolean USE_GL_STAMP = true;
    /**
     * Checked in the delete confirmation before a 50 ms vibration is requested.
     */
    private final boolean USE_VIBRATION = true;

    /**
     * Created eagerly and returned by getInstance, so instance fields outlive each panel;
     * onCreateView clears the stacks to start every session empty.
     */
    private static StampEditState sSingleton = new StampEditState();

    /**
     * Filled by loadArray; the grid shows one icon per entry and setNumColumns uses this length.
     */
    private static Integer[] sCategoryIconIds;
    /**
     * Indexed as [category][position]; it holds the thumbnails drawn in the stamp grid and must
     * stay parallel to sCategoryStampIdArray.
     */
    private static Integer[][] sCategoryStampThumbIdArray;
    /**
     * Same shape as the thumbnail table; the entry at the tapped position is decoded into the
     * bitmap that is placed.
     */
    private static Integer[][] sCategoryStampIdArray;

    /**
     * Static, so the chosen category survives re-creation of the panel; loadArray also uses it to
     * pick the icon array name.
     */
    private static int sCurrentCategoryId = 0;

    /**
     * References are weak so this long-lived singleton does not keep an inflated panel alive;
     * every get() may return null.
     */
    private WeakReference<View> mStampEditViewRef;
    private WeakReference<ImageButton> mFoldButtonRef;
    private WeakReference<ViewGroup> mStampToolContainerRef;
    /**
     * Non-null while a toast of this state is showing; onCancelToast and the cancel paths reset
     * it, and onOutsideSingleTapped uses it to decide whether a tap only dismisses the toast.
     */
    private RepeatableToast mToast;

    /**
     * Saved in onCreateOptionsMenu; the check button reads the home item from it.
     */
    private WeakReference<Menu> mToolbarMenuRef;
    /**
     * Copied from the activity in onCreateView and compared with activity.getStampCount() before a
     * stamp is added.
     */
    private int mStampCountMax;

    private final SightPosition sight = new SightPosition();

	private final double STAMP_RADIUS_DIFF_BASE = -0.008;
    private final double STAMP_RADIUS_DIFF = 0.007;

    /**
     * Stamps committed by fixDecor during the current session.
     */
    private Stack<Stamp> mDecorStack;
    /**
     * Stamps removed by long tap that were not committed in this session.
     */
    private Stack<Stamp> mRemoveDecorStack;

    /**
     * Protected so subclasses can reuse the panel; branches that test getClass() ==
     * StampEditState.class run gesture, decor and state-change handling only for this exact class.
     */
    protected StampEditState() {
        mDecorStack = new Stack<>();
        mRemoveDecorStack = new Stack<>();
    }

    public static StampEditState getInstance() {
        return sSingleton;
    }

    /**
     * Rebuilds all three static tables. The icon array is found by name from the current category,
     * so id 0 reads category_icon_array_current1. The thumbnail and stamp arrays are arrays of
     * array resources, and each is expanded into one row per category.
     */
    private static void loadArray(Resources res, final StateContext me) {
        TypedArray typedArray = null;
        TypedArray typedArrayArray = null;

        // getIdentifier resolves the name at run time, so the icon set depends on
        // sCurrentCategoryId at the moment of the call.
        typedArray = res.obtainTypedArray(res.getIdentifier("category_icon_array_current" + Integer.toString(sCurrentCategoryId + 1), "array", me.getActivity().getPackageName()));
        sCategoryIconIds = new Integer[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++) {
            sCategoryIconIds[i] = typedArray.getResourceId(i, 0);
        }
        // Each TypedArray is recycled once read, before the variable is reused for the next
        // resource.
        typedArray.recycle();

        typedArray = res.obtainTypedArray(R.array.category_thumb_array);
        sCategoryStampThumbIdArray = new Integer[typedArray.length()][];
        for (int i = 0; i < typedArray.length(); i++) {
            // Each outer entry is itself an array resource id, opened as its own TypedArray.
            typedArrayArray = res.obtainTypedArray(typedArray.getResourceId(i, 0));
            sCategoryStampThumbIdArray[i] = new Integer[typedArrayArray.length()];
            for (int j = 0; j < typedArrayArray.length(); j++) {
                // getResourceId yields 0 for an entry that is not a resource reference.
                sCategoryStampThumbIdArray[i][j] = typedArrayArray.getResourceId(j, 0);
            }
            typedArrayArray.recycle();
        }
        typedArray.recycle();

        typedArray = res.obtainTypedArray(R.array.category_stamp_array);
        sCategoryStampIdArray = new Integer[typedArray.length()][];
        for (int i = 0; i < typedArray.length(); i++) {
            typedArrayArray = res.obtainTypedArray(typedArray.getResourceId(i, 0));
            sCategoryStampIdArray[i] = new Integer[typedArrayArray.length()];
            for (int j = 0; j < typedArrayArray.length(); j++) {
                sCategoryStampIdArray[i][j] = typedArrayArray.getResourceId(j, 0);
            }
            typedArrayArray.recycle();
        }
        typedArray.recycle();
    }

	/* StampEditState implementation */

    @Override
    public void init() {
    }

    @Override
    public View onCreateView(final StateContext me, ViewGroup parent) {
        View contentView = null;
        final EditMainActivity2 activity = (EditMainActivity2) me.getActivity();
        if (activity != null) {
            // The limit is read once per view creation, so a later change in the activity is seen
            // only after onCreateView runs again.
            mStampCountMax = activity.getStampCountMax();
            // Turned off while stamping; onBackClicked turns it back on.
            activity.setDetectionLongTapResetFilterEnable(false);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                final Resources res = activity.getResources();
                if (res != null) {
                    if (parent != null) {
                        // Drops the previous state's panel so only this layout remains in the
                        // parent.
                        parent.removeAllViews();
                        // 呼び出し元にheightが指定されている場合は無視して表示内容に合わせてheightを設定する
                        parent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    // With a non-null parent, inflate attaches the layout and returns the parent
                    // itself, so contentView and mStampEditViewRef then point at the parent.
                    contentView = inflater.inflate(R.layout.edit_effect_menu_stamp, parent);
                    mStampEditViewRef = new WeakReference<>(contentView);
                    if (contentView != null) {
                        // The tables are static, so they are loaded only on the first creation; a
                        // category tap reloads them.
                        if(sCategoryIconIds == null || sCategoryStampThumbIdArray == null || sCategoryStampIdArray == null) {
                            loadArray(res, me);
                        }
                        View checkBtn = contentView.findViewById(R.id.check_btn);
                        if (checkBtn != null) {
                            checkBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onViewClicked(me, view);
                                }
                            });
                        }
                        View foldBtn = contentView.findViewById(R.id.fold_btn);
                        foldBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onViewClicked(me, view);
                            }
                        });
                        final GridView gridView = (GridView) contentView.findViewById(R.id.category_list);
                        if (gridView != null) {
                            // One column per category icon puts all icons in a single row.
                            gridView.setNumColumns(sCategoryIconIds.length);
                            final LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // getView is overridden and inflates stamp_category_list_item, so the
                            // layout passed to the constructor is not what is drawn.
                            gridView.setAdapter(new ArrayAdapter<Integer>(activity, R.layout.stamp_list_item, sCategoryIconIds) {
                                @Override
                                public View getView(int position, View view, ViewGroup parent) {
                                    if (view == null) {
                                        view = inflator.inflate(R.layout.stamp_category_list_item, null);
                                    }
                                    ImageView iconImage = (ImageView) view.findViewById(R.id.stamp);
                                    if (iconImage != null) {
                                        iconImage.setImageResource(sCategoryIconIds[position]);
                                    }
                                    return view;
                                }
                            });
                            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // setStampCategory updates the id and the stamp grid first.
                                    // The tables are then reloaded because the icon array name
                                    // depends on the new id.
                                    setStampCategory(me, position);
                                    loadArray(me.getActivity().getResources(), me);
                                    int count = sCategoryIconIds.length;
                                    gridView.setNumColumns(count);
                                    final LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    // A new adapter is built because loadArray replaced
                                    // sCategoryIconIds with a new array object that the old
                                    // adapter does not hold.
                                    gridView.setAdapter(new ArrayAdapter<Integer>(activity, R.layout.stamp_list_item, sCategoryIconIds) {
                                        @Override
                                        public View getView(int position, View view, ViewGroup parent) {
                                            if (view == null) {
                                                view = inflator.inflate(R.layout.stamp_category_list_item, null);
                                            }
                                            ImageView iconImage = (ImageView) view.findViewById(R.id.stamp);
                                            if (iconImage != null) {
                                                iconImage.setImageResource(sCategoryIconIds[position]);
                                            }
                                            return view;
                                        }
                                    });
                                    // setStampCategory has just made the stamp container visible,
                                    // so the fold button shows the hide arrow.
                                    ImageButton foldBtn = mFoldButtonRef.get();
                                    if(foldBtn!=null)
                                        foldBtn.setImageResource(R.drawable.selector_btn_text_arrow_hide);
                                }
                            });
                        }
                        // Posted so the checked state is applied after the grid has taken its
                        // adapter and been laid out.
                        gridView.post(new Runnable() {
                            @Override
                            public void run() {
                                gridView.setItemChecked(sCurrentCategoryId, true);
                            }
                        });
                        ViewGroup container = (ViewGroup) contentView.findViewById(R.id.stamp_tool_container);
                        if (container != null) {
                            // Fills the container with the stamp thumbnail grid before it is
                            // shown.
                            createStampView(me, container);
                            container.setVisibility(View.VISIBLE);
                        }
                        // getActivity resolves through this container reference, so later
                        // callbacks depend on it being set here.
                        mStampToolContainerRef = new WeakReference<>(container);
                        mFoldButtonRef = new WeakReference<>((ImageButton) contentView.findViewById(R.id.fold_btn));
                        if (this.getClass() == StampEditState.class) {
                            activity.setDecorEnabled(true);
                        }
                    }
                }
            }
            // The light toolbar becomes the action bar with an up button, and the main toolbar is
            // hidden while this state is active.
            Toolbar toolBar = (Toolbar) activity.findViewById(R.id.edit_tool_bar);
            Toolbar toolBarLight = (Toolbar) activity.findViewById(R.id.edit_tool_bar_light);
            if (null != toolBarLight) {
                activity.setSupportActionBar(toolBarLight);
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                ToolBarUtil.initTitleBar(activity);
            }
            toolBar.setVisibility(View.GONE);
            if (ToolBarUtil.isShowing(activity)) {
                ToolBarUtil.hideTitleBar(activity);
            }
            // The singleton keeps its stacks between sessions, so they are emptied here before new
            // edits are recorded.
            mDecorStack.clear();
            mRemoveDecorStack.clear();
        }
        // The current orientation is saved before portrait is forced; onBackClicked restores it
        // with returnRequestedOrientation.
        activity.saveRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return contentView;
    }

    /**
     * Commits any stamp still editable and turns long-tap filter reset back on. For this exact
     * class it also restores gestures, orientation and the up button, passes the stacks to Editor
     * and moves to StampTextSelectState. Always returns true.
     */
    @Override
    public boolean onBackClicked(final StateContext me, MenuItem item) {
        EditMainActivity2 activity = (EditMainActivity2) me.getActivity();
        if (activity != null) {
            activity.setDetectionLongTapResetFilterEnable(true);
            DecorationView decorationView = getDecorationView();
            if (decorationView != null) {
                if (decorationView.isObjectEditable()) {
                    fixDecor(activity, decorationView);
                }
            }
            if (this.getClass() == StampEditState.class) {
                activity.setGestureEnabled(true);
                activity.setDecorEnabled(false);
            }
        }
        if (this.getClass() == StampEditState.class) {
            activity.returnRequestedOrientation();
            // Editor receives the stacks only when at least one stamp was committed or removed in
            // this session.
            if (!mDecorStack.empty() || !mRemoveDecorStack.empty()) {
                Editor.getEditor().setDecor(mDecorStack, mRemoveDecorStack);
            }
            EditMainActivity2 editMainActivity = (EditMainActivity2) me.getActivity();
            if (null != editMainActivity) {
                editMainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            me.setState(StampTextSelectState.getInstance());
        }
        // The toast is cancelled so it does not stay on screen after the panel closes.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(StateContext me, Menu menu) {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(StateContext me, Menu menu) {
        // This state shows no menu items; the menu is kept only so the check button can look up
        // the home item.
        menu.clear();
        mToolbarMenuRef = new WeakReference<>(menu);
        return true;
    }

    @Override
    public boolean onMenuItemClicked(final StateContext me, MenuItem item) {
        // false reports that no menu item was handled here.
        return false;
    }

    @Override
    public void onHeightChanged(StateContext me, int base, int current) {
    }

    @Override
    public void onExit(StateContext me) {
    }

    /**
     * 前面パネル内の View がクリックされた時のイベント
     */
    @Override
    public void onViewClicked(StateContext me, View v) {
        // Views disabled by updateCheckButtonState, and any other disabled view, are ignored.
        if (!v.isEnabled()) {
            return;
        }
        int id = v.getId();
        // Check button: commit the editable stamp, then leave the state through the same path as
        // back, passing the home item from the saved menu.
        if (id == R.id.check_btn) {
            EditMainActivity2 activity = (EditMainActivity2) getActivity();
            DecorationView decorationView = getDecorationView();
            if (null != decorationView) {
                if (decorationView.isObjectEditable()) {
                    fixDecor(activity, decorationView);
                    if (this.getClass() == StampEditState.class) {
                        activity.setGestureEnabled(true);
                    }
                }
            }
            onBackClicked(me, mToolbarMenuRef.get().findItem(R.id.home));
        } else if (id == R.id.fold_btn) {
            // The fold button toggles the stamp container with a slide animation.
            setStampVisibility(me);
        }
    }

    /**
     * The toggle uses the container's visibility. When showing, the container is made visible and
     * the panel slides from container height to 0. When hiding, it stays visible during the slide
     * and becomes GONE only when the animation ends. For example, a 300 px container moves the
     * panel 0 to 300 px over 300 ms, then collapses.
     */
    private void setStampVisibility(final StateContext me) {
        if (mStampToolContainerRef != null) {
            final View contentView = mStampEditViewRef.get();
            final ViewGroup container = mStampToolContainerRef.get();
            if (contentView != null && container != null) {
                ImageButton foldBtn = mFoldButtonRef.get();
                if (container.getVisibility() != View.VISIBLE) {
                    Animation anim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                            Animation.ABSOLUTE, container.getHeight(), Animation.ABSOLUTE, 0.0f);
                    anim.setDuration(ANIMATION_TIME);
                    container.setVisibility(View.VISIBLE);
                    contentView.startAnimation(anim);
                    if(foldBtn!=null)
                        foldBtn.setImageResource(R.drawable.selector_btn_text_arrow_hide);
                } else {
                    Animation anim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                            Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, container.getHeight());
                    anim.setDuration(ANIMATION_TIME);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            container.setVisibility(View.GONE);
                            contentView.invalidate();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    // Kept visible during the slide-down so the panel does not collapse before the
                    // animation is seen.
                    container.setVisibility(View.VISIBLE);
                    contentView.startAnimation(anim);
                    if(foldBtn!=null)
                        foldBtn.setImageResource(R.drawable.selector_btn_text_arrow_show);
                }
            }
        }
    }

    /**
     * Re-lays out the stamp grid only when the category changes, and makes the container visible
     * on any category tap.
     */
    private void setStampCategory(final StateContext me, int categoryid) {
        if (mStampToolContainerRef != null) {
            final ViewGroup container = mStampToolContainerRef.get();
            if (container != null) {
                if (sCurrentCategoryId != categoryid) {
                    sCurrentCategoryId = categoryid;
                    final GridView gridView = (GridView) container.findViewById(R.id.stamp_list);
                    if (gridView != null) {
                        Resources res = me.getActivity().getResources();
                        // Stamps are paged as 2 rows of 4, so each page holds 8.
                        int rowCount = 2;
                        int columnCount = 4;
                        // Integer division gives the number of full 8-stamp pages; the BigDecimal
                        // rounding keeps that same value.
                        int stampCount = BigDecimal.valueOf(sCategoryStampThumbIdArray[sCurrentCategoryId].length / (columnCount * rowCount)).setScale(0, BigDecimal.ROUND_DOWN).intValue();
                        int remainderCount = sCategoryStampThumbIdArray[sCurrentCategoryId].length % (columnCount * rowCount);
                        // Full pages add 4 columns each, and the remainder adds at most 4. For 19
                        // thumbnails that is 2 pages, remainder 3, so 2*4+3 = 11 columns. For 13
                        // it is 1 page, remainder 5, so 4+4 = 8.
                        int count = stampCount * columnCount + (columnCount < remainderCount ? columnCount : remainderCount);
                        float margin = res.getDimension(R.dimen.edit_stamp_column_space);
                        float w = res.getDimension(R.dimen.edit_stamp_width) + margin;
                        float h = res.getDimension(R.dimen.edit_stamp_height) + margin;
                        // The width fits every column plus one extra margin, and the height fits
                        // both rows plus one margin.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (w * count + margin), (int) (h * rowCount + margin));
                        gridView.setNumColumns(count);
                        gridView.setLayoutParams(layoutParams);
                        // The existing adapter reads sCurrentCategoryId in getCount and getView,
                        // so a refresh is enough to show the new category.
                        ArrayAdapter<?> adapter = (ArrayAdapter<?>) gridView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                if (container.getVisibility() != View.VISIBLE) {
                    container.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Inflates the thumbnail grid into parent and sizes it with the same column count as
     * setStampCategory. A tap on a thumbnail places the matching stamp for editing, or shows the
     * limit toast when the activity already holds mStampCountMax stamps.
     */
    private View createStampView(final StateContext me, ViewGroup parent) {
        final EditMainActivity2 activity = (EditMainActivity2) me.getActivity();
        final Resources res = activity.getResources();
        View contentView = null;
        if (activity != null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                if (parent != null) {
                    parent.removeAllViews();
                    // 呼び出し元にheightが指定されている場合は無視して表示内容に合わせてheightを設定する
                    parent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                contentView = inflater.inflate(R.layout.edit_effect_menu_stamp_open, parent);
                if (contentView != null) {
                    GridView stampList = (GridView) contentView.findViewById(R.id.stamp_list);
                    if (stampList != null) {
                        int rowCount = 2;
                        int columnCount = 4;
                        int stampCount = BigDecimal.valueOf(sCategoryStampThumbIdArray[sCurrentCategoryId].length / (columnCount * rowCount)).setScale(0, BigDecimal.ROUND_DOWN).intValue();
                        int remainderCount = sCategoryStampThumbIdArray[sCurrentCategoryId].length % (columnCount * rowCount);
                        int count = stampCount * columnCount + (columnCount < remainderCount ? columnCount : remainderCount);
                        float margin = res.getDimension(R.dimen.edit_stamp_column_space);
                        float w = res.getDimension(R.dimen.edit_stamp_width) + margin;
                        float h = res.getDimension(R.dimen.edit_stamp_height) + margin;
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (w * count + margin), (int) (h * rowCount + margin));
                        stampList.setNumColumns(count);
                        stampList.setLayoutParams(layoutParams);
                        final LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        stampList.setAdapter(new ArrayAdapter<Integer>(activity, R.layout.stamp_list_item, sCategoryStampThumbIdArray[sCurrentCategoryId]) {
                            // The count is read from the current category on every call, not from
                            // the array given to the constructor, so a category change needs no
                            // new adapter.
                            @Override
                            public int getCount() {
                                return sCategoryStampThumbIdArray[sCurrentCategoryId].length;
                            }

                            @Override
                            public View getView(int position, View view, ViewGroup parent) {
                                if (view == null) {
                                    view = inflator.inflate(R.layout.stamp_list_item, null);
                                }
                                ImageView stampImage = (ImageView) view.findViewById(R.id.stamp);
                                if (stampImage != null) {
                                    // The thumbnail is set as the background of the image view.
                                    stampImage.setBackgroundResource(sCategoryStampThumbIdArray[sCurrentCategoryId][position]);
                                }
                                return view;
                            }
                        });
                        stampList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                final DecorationView decorationView = getDecorationView();
                                if (decorationView != null) {
                                    if (activity.getStampCount() < mStampCountMax) {
                                        // The same position in the stamp table gives the full
                                        // stamp resource behind the tapped thumbnail.
                                        int stampId = sCategoryStampIdArray[sCurrentCategoryId][position];
                                        Bitmap bitmap = BitmapFactory.decodeResource(res, stampId);
                                        if (bitmap != null) {
                                            if (decorationView.isObjectEditable()) {
                                                // Any stamp still editable is committed first, so
                                                // only one stamp is editable at a time.
                                                fixDecor(activity, decorationView);
                                            }
                                            activity.stopFling();
                                            OpenGLRenderer openGLRenderer = activity.getOpenGLRenderer();
                                            // The new Stamp records category, position and
                                            // resource id; makeDecor then switches it into
                                            // editable mode and fills its geometry.
                                            decorationView.addObject(new Stamp(sCurrentCategoryId, position, stampId, bitmap));
                                            makeDecor(activity, decorationView);
                                            decorationView.setOpenGLRenderer(openGLRenderer);
                                            decorationView.invalidate();
                                            // Registering this state routes the view's delete
                                            // button to onClickEditDelete.
                                            decorationView.setDecorationViewListener(StampEditState.this);
                                            if (StampEditState.this.getClass() == StampEditState.class) {
                                                // Activity gestures stay off while a stamp is
                                                // editable; fixDecor callers and the delete path
                                                // turn them back on.
                                                activity.setGestureEnabled(false);
                                            }
                                            updateCheckButtonState();
                                            // The panel toggles after a stamp is placed, so a
                                            // visible stamp list slides away.
                                            setStampVisibility(me);
                                        }
                                    } else {
                                        // A toast already showing is cancelled, and the
                                        // replacement is shown with an argument of 200 instead of
                                        // 0.
                                        int duration = 0;
                                        if (mToast != null) {
                                            mToast.cancel();
                                            duration = 200;
                                        }
                                        // The message is formatted with the stamp limit.
                                        mToast = RepeatableToast.makeText(activity, res.getString(LocalizationUtil.getLocalizedResource(R.string.edit_stamp_max_exceed), mStampCountMax), Toast.LENGTH_SHORT);
                                        mToast.setGravity(Gravity.CENTER, 0, 0);
                                        mToast.setOnCancelListener(StampEditState.this);
                                        mToast.show(duration);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
        return contentView;
    }

    @Override
    public Activity getActivity() {
        // Derived from the stamp container's context. It is null before createStampView stored the
        // container, after the view is collected, or when the context is not an Activity.
        Activity activity = null;
        if (mStampToolContainerRef != null) {
            ViewGroup container = mStampToolContainerRef.get();
            if (container != null) {
                Context context = container.getContext();
                if (context instanceof Activity) {
                    activity = (Activity) context;
                }
            }
        }
        return activity;
    }

    @Override
    public GestureDetector.OnGestureListener getOnGestureListener(StateContext me) {
        // No gesture listener is supplied by this state.
        return null;
    }

    @Override
    public ToolState getToolState() {
        // This state holds no tool state, so reads give null and writes are ignored.
        return null;
    }

    @Override
    public void setToolState(ToolState toolState) {
    }

    @Override
    public DecorationView getDecorationView() {
        Activity activity = getActivity();
        // The DecorationView is looked up in the activity by id on every call.
        return (DecorationView) activity.findViewById(R.id.sphere_main_stamp);
    }

    @Override
    public boolean onOutsideSingleTapped(MotionEvent event, final Object userData) {
        // Handles an outside tap in priority order: dismiss a showing toast, else commit an
        // editable stamp, else show a long-tap delete hint when a stamp was tapped. Every path
        // returns true.
        final EditMainActivity2 activity = (EditMainActivity2) getActivity();
        if (activity != null) {
            // If Toast object is showing, cancel it and exit
            if (mToast != null) {
                mToast.cancel();
                mToast = null;
                return true;
            } else {
                DecorationView decorationView = getDecorationView();
                if (null != decorationView && decorationView.isObjectEditable()) {
                    fixDecor(activity, decorationView);
                    if (this.getClass() == StampEditState.class) {
                        activity.setGestureEnabled(true);
                    }
                    return true;
                } else {
                    // Only a tap on an existing Stamp shows the hint about deleting by long tap.
                    if (userData instanceof Stamp) {
                        mToast = RepeatableToast.makeText(activity, LocalizationUtil.getLocalizedResource(R.string.str_251_delete_stamp_text_longtap), Toast.LENGTH_SHORT);
                        mToast.setOnCancelListener(this);
                        mToast.show();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Geometry is read from the view before fixObject returns the stamp. The stamp is marked
     * edited, copied with that geometry, added to the activity and mDecorStack, and logged. Editor
     * is marked edited even when fixObject returns null.
     */
    private void fixDecor(final EditMainActivity2 activity, DecorationView decorationView) {
        double angle = decorationView.getAngle();
        Rect rect = decorationView.getRect();
        double scale = decorationView.getScale();
        Stamp stamp = (Stamp) decorationView.fixObject();
        Editor.getEditor().setEdited(true);
        if (stamp != null) {
            stamp.setRect(rect);
            stamp.setWidthPerScale(decorationView.getObjectWidth());
            // The position is stored with the view's size, so the centre is kept relative to the
            // edit view.
            stamp.setPositionInEditView(rect.centerX(), rect.centerY(), decorationView.getWidth(), decorationView.getHeight());
            stamp.setRotateAngleInEditView(angle);
            stamp.setScaleInEditView(scale);

            // default base angle (28 degrees)
            stamp.setBaseAngleRad(0.4886921905584123);
            activity.addStamp(stamp);
            mDecorStack.add(stamp);
            Bundle params = new Bundle();
            // The event id is stamp_ followed by the stamp's resource name.
            params.putString("stamp_id", String.format("stamp_%s", FAUtil.getResourceName(activity, stamp.getResid())));
            FAUtil.sendEvent("stamp_fix", params);
        }
        // Refreshed because the view no longer has an editable object.
        updateCheckButtonState();
    }

    /**
     * setObject returns the stamp now in editable mode; it receives the same geometry fields as in
     * fixDecor, is logged as stamp_add, and is added to the view again after a 100 ms pause of the
     * calling thread.
     */
    private void makeDecor(final EditMainActivity2 activity, DecorationView decorationView) {
        double angle = decorationView.getAngle();
        Rect rect = decorationView.getRect();
        double scale = decorationView.getScale();
        Stamp stamp = (Stamp) decorationView.setObject();
        Bundle params = new Bundle();
        params.putString("stamp_id", String.format("stamp_%s", FAUtil.getResourceName(activity, stamp.getResid())));
        FAUtil.sendEvent("stamp_add", params);

        if (stamp != null) {
            stamp.setRect(rect);
            stamp.setWidthPerScale(decorationView.getObjectWidth());
            stamp.setPositionInEditView(rect.centerX(), rect.centerY(), decorationView.getWidth(), decorationView.getHeight());
            stamp.setRotateAngleInEditView(angle);
            stamp.setScaleInEditView(scale);

            // default base angle (28 degrees)
            stamp.setBaseAngleRad(0.4886921905584123);
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        decorationView.addObject(stamp);
    }

    @Override
    public void longTapped(final StateContext me, final Object lObject) {
        if (lObject instanceof Stamp) {
            final Activity lActivity = me.getActivity();
            if (lActivity instanceof EditMainActivity2) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(lActivity);
                dialog.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_confirm));
                dialog.setMessage(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog__delete_item));
                dialog.setPositiveButton(lActivity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((EditMainActivity2) lActivity).removeStamp((Stamp) lObject);
                        String id;
                        if (lObject instanceof TextStamp) {
                            TextStamp textStamp = (TextStamp) lObject;
                            id = textStamp.getTextString();
                        } else {
                            Stamp stamp = (Stamp) lObject;
                            id = FAUtil.getResourceName(lActivity, stamp.getResid());
                        }
                        Bundle params = new Bundle();
                        params.putString("stamp_id", String.format("stamp_%s", id));
                        FAUtil.sendEvent("stamp_remove", params);
                        if (mDecorStack.contains(lObject)) {
                            mDecorStack.remove(lObject);
                        } else {
                            mRemoveDecorStack.add((Stamp) lObject);
                        }
                    }
                });
                dialog.setNegativeButton(lActivity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
                dialog.create().show();
            }
        }
    }

    @Override
    public void modifyStamps(StateContext me, Object oldStamp, Object newStamp) {
        Activity activity = me.getActivity();
        ((EditMainActivity2) activity).removeStamp((Stamp) oldStamp);
        ((EditMainActivity2) activity).addStamp((Stamp) newStamp);
        Stamp stamp = (Stamp) newStamp;
        Bundle params = new Bundle();
        params.putString("stamp_id", String.format("stamp_%s", FAUtil.getResourceName(activity, stamp.getResid())));
        FAUtil.sendEvent("stamp_fix", params);
    }

    @Override
    public void onCancelToast(Toast toast) {
        // Clearing the reference lets the next outside tap act on stamps instead of only
        // dismissing a toast.
        if (mToast != null) {
            mToast = null;
        }
    }

    @Override
    public void onClickEditDelete(View view, Object userData) {
        final Activity lActivity = getActivity();
        if (lActivity instanceof EditMainActivity2) {
            final DecorationView lDecorationView = getDecorationView();
            AlertDialog.Builder dialog = new AlertDialog.Builder(lActivity);
            dialog.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_confirm));
            dialog.setMessage(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog__delete_item));
            dialog.setPositiveButton(lActivity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (lDecorationView.isObjectEditable()) {
                        if (USE_VIBRATION) {
                            Vibrator vibrator = (Vibrator) lActivity.getSystemService(Context.VIBRATOR_SERVICE);
                            if (vibrator.hasVibrator()) {
                                vibrator.vibrate(50);
                            }
                        }
                        Stamp stamp = (Stamp) lDecorationView.getObject();
                        Bundle params = new Bundle();
                        params.putString("stamp_id", String.format("stamp_%s", FAUtil.getResourceName(lActivity, stamp.getResid())));
                        FAUtil.sendEvent("stamp_remove", params);
                        lDecorationView.cancelObject();
                        ((EditMainActivity2) lActivity).setGestureEnabled(true);
                        updateCheckButtonState();
                        // setStampVisibility toggles, so it is called only when the container is
                        // hidden, which makes it visible again.
                        if (mStampToolContainerRef.get().getVisibility() != View.VISIBLE) {
                            setStampVisibility((StateContext) lActivity);
                        }
                    }
                }
            });
            dialog.setNegativeButton(lActivity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
            dialog.create().show();
        }
    }

    /**
     * When no object is editable, the check button is enabled and drawn with navi_next. While a
     * stamp is editable, it is disabled and drawn with edit_disable_text, so onViewClicked ignores
     * it. It returns early when the activity or either view is missing.
     */
    private void updateCheckButtonState() {
        EditMainActivity2 activity = (EditMainActivity2) getActivity();
        if (activity == null)
            return;
        TextView buttonText = (TextView) activity.findViewById(R.id.check_btn_text);
        if (buttonText == null)
            return;
        View button = activity.findViewById(R.id.check_btn);
        if (button == null)
            return;
        boolean disabled = true;
        DecorationView decorationView = getDecorationView();
        if (null != decorationView) {
            disabled = !decorationView.isObjectEditable();
        }
        if (disabled) {
            buttonText.setTextColor(activity.getResources().getColor(R.color.navi_next));
            button.setEnabled(true);
        } else {
            buttonText.setTextColor(activity.getResources().getColor(R.color.edit_disable_text));
            button.setEnabled(false);
        }
    }
}
