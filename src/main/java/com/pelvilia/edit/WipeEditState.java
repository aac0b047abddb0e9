/*
 * Runs the wipe-editing step of a video editor as a single shared instance: it builds the wipe
 * menu, shows or hides the wipe overlay for the chosen type, passes drags, flings and scaling from
 * the overlay to the activity, and handles back, confirm and switching to other edit steps.
 * onCreateView must run first, because it fills the weak references to the state context and root
 * view and the initial and current wipe types, which the click, selection and main-menu handlers
 * read later. Menu clicks go through onViewClicked to showWipeView, which records the type on the
 * activity and marks the edit as changed.
 */
package com.pelvilia.edit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.FAUtil;
import com.calnotor.view.HintView;
import com.calnotor.view.MainMenuView;
import com.pelvilia.activity.VideoEditMainActivity;
import com.pelvilia.edit.helper.EditWipeMenuHelper;
import com.pelvilia.model.Bgm;
import com.pelvilia.model.WipeType;
import com.pelvilia.view.VideoDecorationView;
import com.pelvilia.view.VideoMainMenuView;
import com.bellatra.theta.movie.MovieEquirectangular;

import java.lang.ref.WeakReference;

public class WipeEditState extends OpenGLRenderer
        implements EditState, EditState.ViewOrientation, VideoDecorationView.DecorationViewListener,
        MainMenuView.OnMainMenuClickListener {
  private static final Logger LOG = new Logger(WipeEditState.class.getSimpleName());

  /**
   * The only instance, created eagerly; the private constructor keeps callers on getInstance.
   */
  private static final WipeEditState sSingleton = new WipeEditState();

  /**
   * Set in onCreateView and read by onMainMenuChanged; held weakly, so that handler returns early
   * once the context is gone.
   */
  WeakReference<StateContext> weakStateContext;

  @Override
  public boolean onCreateOptionsMenu(final StateContext context, final Menu menu) {
    return true;
  }

  /**
   * Root container that the wipe menu is inflated into; setExclusiveChecked reads it to redraw the
   * selection.
   */
  WeakReference<View> mWeakRootView;
  /**
   * Wipe type found on entry, either the activity's type or NONE when the activity has none.
   */
  protected WipeType mInitialWipeType;
  /**
   * Type picked most recently; onViewClicked compares it with each new choice to decide whether
   * the edit counts as changed.
   */
  protected WipeType mCurrentWipeType;

  /**
   * singleton
   */
  private WipeEditState() {
    super(null);
    LOG.i("WipeEditState()");
  }

  public static WipeEditState getInstance() {
    return sSingleton;
  }

  @Override
  public void init() {
    LOG.i("init()");
  }

  @Override
  public View onCreateView(final StateContext stateContext, final ViewGroup root) {
    LOG.i("onCreateView()");
    // Stored before the activity check, so the context is kept even when this method returns null.
    weakStateContext = new WeakReference<StateContext>(stateContext);

    // acquire view objects
    final VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
    if (null == activity) {
      return null;
    }
    mWeakRootView = new WeakReference<View>(root);
    LayoutInflater inflater =
            (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = null;
    if (null != inflater) {
      // Clears the previous step's views and switches to content height before inflating, so this
      // menu replaces the old one rather than stacking under it.
      if (root != null) {
        root.removeAllViews();
        root.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
      }
      // With a non-null root, inflate attaches the layout and returns the root itself, so view is
      // the root in that case.
      view = inflater.inflate(R.layout.edit_effect_menu_video_wipe, root);
      if (view != null) {
        // Each wipe option in the menu sends its click to onViewClicked, which maps the view id to
        // a wipe type.
        EditWipeMenuHelper.setOnClickListener(view, new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            onViewClicked(stateContext, v);
          }
        });
        LinearLayout menuLayout = (LinearLayout) activity.findViewById(R.id.menu_layout);
        if (menuLayout != null) {
          // Forces the menu column to the activity's menu width, with content height.
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(activity.getMenuWidth(),
                  LinearLayout.LayoutParams.WRAP_CONTENT);
          menuLayout.setLayoutParams(params);
        }
        // The activity is passed as the StateContext here; menu corners follow the current
        // orientation.
        changeCorner(activity, activity.getResources().getConfiguration().orientation);
        activity.firstChangeSeekMenuLayout();
      }
    }

    FrameLayout backBtn = (FrameLayout) activity.findViewById(R.id.back_btn);
    if (null != backBtn) {
      backBtn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          onBackButton(stateContext);
        }
      });
    }

    FrameLayout writeBtn = (FrameLayout) activity.findViewById(R.id.write_btn);
    if (null != writeBtn) {
      writeBtn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          goToPreview(stateContext);
        }
      });
    }

    // A null type from the activity falls back to NONE for both fields, so later equals checks
    // never run on null.
    final WipeType wipeType = activity.getWipeType();
    if (wipeType != null) {
      mInitialWipeType = wipeType;
      mCurrentWipeType = wipeType;
    } else {
      mInitialWipeType = mCurrentWipeType = WipeType.NONE;
    }

    Rect wipeRect = activity.getWipeRect();
    // Restores an overlay kept from earlier only when the activity's type is not NONE and a stored
    // rect exists.
    if ((wipeType != WipeType.NONE) && (null != wipeRect)) {
      showWipeView(stateContext, wipeType, wipeRect);
    }

    // Highlights the menu entry for the current type, including NONE.
    EditWipeMenuHelper.setSelected(root, mCurrentWipeType, true);
    // Enables dragging and scaling of the overlay while this step is active; every exit path turns
    // it off again.
    setWipeGestureEnabled(stateContext,true);

    MovieEquirectangular movie = activity.getMovie();
    // Resets the resume position only when the movie is not yet prepared.
    if(movie != null && !movie.isPrepared()){
      movie.resetResumePosition();
    }

    activity.setPositionSeekerVisibility(true);

    SharedPreferences pref = activity.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
    // The hint is shown until its OK button stores true under this key.
    boolean hintViewShowed = pref.getBoolean("hintWipeKey", false);

    if (!hintViewShowed) {
      final View subMenuView = activity.findViewById(R.id.edit_sub_menu);
      if (subMenuView != null) {
        // Waits for a layout pass so the window position and size are real, then removes itself so
        // the hint is placed only once.
        subMenuView.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                          @Override
                          public void onGlobalLayout() {
                            int[] location = {0, 0};
                            subMenuView.getLocationInWindow(location);
                            // Centers the hint on the sub menu; for example, at window position
                            // (40, 900) with size 200 by 120, the center is (140, 960), and the
                            // width passed is half the menu width.
                            showHintView(
                                    activity,
                                    location[0] + (subMenuView.getWidth() / 2),
                                    location[1] + (subMenuView.getHeight() / 2),
                                    activity.getMenuWidth() / 2,
                                    subMenuView.getHeight(),
                                    HintView.HintType.WIPE);
                            subMenuView
                                    .getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                          }
                        });
      }
    }

    View okButton = activity.findViewById(R.id.hint_ok_button_bottom);
    if (okButton != null) {
      okButton.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  HintView view = (HintView) activity.findViewById(R.id.hint_view);
                  if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                    // Releases the orientation lock that showHintView set while the hint was up.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    SharedPreferences.Editor editor =
                            activity
                                    .getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE)
                                    .edit();
                    editor.putBoolean("hintWipeKey", true);
                    // commit writes the flag at once, so the hint does not come back on the next
                    // entry.
                    editor.commit();
                  }
                }
              });
    }

    VideoDecorationView sphereMainWipe =
            (VideoDecorationView) activity.findViewById(R.id.sphere_main_wipe);
    if (sphereMainWipe != null) {
      // Makes the overlay object visible on entry; onExit hides it.
      sphereMainWipe.setObjectVisible(true, true);
    }
    // Looked up inside the inflated layout; registers this state for main-menu changes and marks
    // WIPE selected so the bar matches this step.
    VideoMainMenuView mainMenu = (VideoMainMenuView) view.findViewById(R.id.edit_main_menu);
    mainMenu.setOnMainMenuClickListener(this);
    mainMenu.setSelectedMenuItem(MainMenuView.MenuItem.WIPE);
    return view;
  }

  @Override
  public void onExit(final StateContext context) {
    LOG.i("onExit()");
    final VideoEditMainActivity activity = (VideoEditMainActivity) context.getActivity();

    if (null == activity) {
      return;
    }
    VideoDecorationView sphereMainWipe =
            (VideoDecorationView) activity.findViewById(R.id.sphere_main_wipe);
    if (sphereMainWipe != null) {
      sphereMainWipe.setObjectVisible(false, true);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(final StateContext context, final Menu menu) {
    LOG.i("onPrepareOptionsMenu()");
    return true;
  }

  /**
   * Handles the toolbar home item: if the edit has changed, a confirm dialog runs the activity's
   * back action only on OK, and cancel does nothing.
   */
  @Override
  public boolean onBackClicked(final StateContext context, final MenuItem item) {
    LOG.i(String.format("onBackClicked()"));
    final VideoEditMainActivity activity = (VideoEditMainActivity) context.getActivity();

    if (Editor.getEditor().isEdited()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(
              LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
      builder.setMessage(activity.getString(LocalizationUtil.getLocalizedResource(
              R.string.common_dialog_finish_message)));
      builder.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(
              R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          activity.performBackPressed();
        }
      });
      builder.setNegativeButton(
              activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)),
              null);
      AlertDialog dialog = builder.create();
      dialog.show();
    } else {
      activity.performBackPressed();
    }
    // Reported as handled on both paths, including while the dialog is open.
    return true;
  }

  /**
   * Back button on the edit screen. With changes, OK only disables gestures and leaves preview
   * settings with true. Without changes it also reverts the angle and then runs goToPreview, which
   * calls onBackPreviewSettings again with false.
   */
  private void onBackButton(final StateContext stateContext) {
    LOG.i("onBackClicked()");
    final VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();

        if (Editor.getEditor().isEdited()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(
                    LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
            builder.setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)));
            builder.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int onClickId) {
                    setWipeGestureEnabled(stateContext, false);
                    activity.onBackPreviewSettings(true);
                }
            });
            builder.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
            final AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            setWipeGestureEnabled(stateContext, false);
            activity.onBackPreviewSettings(true);
            activity.revertAngle();
            goToPreview(stateContext);
        }
    }


    /**
     * Confirms the edit: disables overlay gestures, hides the status bar, saves the view ratio,
     * then leaves preview settings with false.
     */
    private void goToPreview(final StateContext context) {
        FAUtil.sendEvent("video_confirm");
        final VideoEditMainActivity activity = (VideoEditMainActivity) context.getActivity();
        setWipeGestureEnabled(context,false);
        activity.hideStatusBar();
        activity.saveViewRatio();
        activity.onBackPreviewSettings(false);
    }

  @Override
  public boolean onMenuItemClicked(final StateContext context, final MenuItem item) {
    LOG.i(String.format("onMenuItemClicked(item:%s)", item));
    // A click rejected by the shared click gate is reported as handled but does nothing.
    if (!CheckClickable.isClickable()) {
      return true;
    }
    VideoEditMainActivity activity = (VideoEditMainActivity) context.getActivity();
    boolean result = false;
    // Only the home item is handled; any other item returns false.
    switch (item.getItemId()) {
      case android.R.id.home: {
        result = onBackClicked(context, item);
        break;
      }
    }
    return result;
  }

  @Override
  public void onViewClicked(final StateContext context, final View view) {
    LOG.i(
            String.format(
                    "onViewClicked(view:%s)",
                    view.getResources().getResourceEntryName(view.getId())));
    if (!CheckClickable.isClickable()) {
      return;
    }
    VideoEditMainActivity activity = (VideoEditMainActivity) context.getActivity();
    final Editable editable = context.getEditable();
    // Ids that map to no wipe type give null and are ignored.
    final WipeType wipeType = EditWipeMenuHelper.getImageWipeTypeById(view.getId());
    if (wipeType != null) {
      // Keeps the old type so the change check below compares it with the new one.
      WipeType currentWipeType = mCurrentWipeType;
      // Menu clicks pass a null rect; showWipeView marks the edit changed whenever the type is not
      // NONE, so picking the same visible type still counts. Going from NONE to NONE does not.
      showWipeView(context, wipeType, null);
      mCurrentWipeType = wipeType;
      if (!mCurrentWipeType.equals(currentWipeType)) {
        Editor.getEditor().setEdited(true);
      }

      FAUtil.sendEvent(FAUtil.getWipeAction(mCurrentWipeType));
      // Redraws the selection so only the new type is highlighted.
      setExclusiveChecked();
    }
  }

  @Override
  public void onHeightChanged(final StateContext context, final int originDx, final int prevDx) {
    LOG.i(String.format("onHeightChanged(originDx:%d, prevDx:%d)", originDx, prevDx));
  }

  /**
   * Clears every wipe entry, then selects the current one, so exactly one stays highlighted.
   */
  private void setExclusiveChecked() {
    LOG.i("setExclusiveChecked()");
    final View root = mWeakRootView.get();
    // reset all
    EditWipeMenuHelper.setSelectedAll(root, false);
    // set checked
    EditWipeMenuHelper.setSelected(root, mCurrentWipeType, true);
  }

  @Override
  public void changeCorner(StateContext context, int mOrientation) {
    VideoEditMainActivity activity = (VideoEditMainActivity) context.getActivity();
    VideoMainMenuView mainMenuLayout =
            (VideoMainMenuView) activity.findViewById(R.id.edit_main_menu);
    LinearLayout subMenuLayout = (LinearLayout) activity.findViewById(R.id.edit_sub_menu);

    // Landscape uses rounded corner backgrounds and portrait uses the zero-corner ones; any other
    // orientation value leaves the backgrounds unchanged.
    if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
      subMenuLayout.setBackground(
              activity.getResources().getDrawable(R.drawable.edit_menu_top_corner));
      mainMenuLayout.setBackground(
              activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner));
    } else if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
      subMenuLayout.setBackground(
              activity.getResources().getDrawable(R.drawable.edit_menu_top_corner_zero));
      mainMenuLayout.setBackground(
              activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner_zero));
    }
  }

  @Override
  public float getViewHeight(StateContext context, int mOrientation) {
    VideoEditMainActivity activity = (VideoEditMainActivity) context.getActivity();
    Resources res = activity.getResources();
    float height =
            res.getDimension(R.dimen.edit_menu_main_height)
                    + res.getDimension(R.dimen.edit_menu_projection_height);
    return height;
  }

  /**
   * Does nothing when the overlay view is missing. Otherwise it stops any running fling first,
   * records the type on the activity, and shows the overlay at wipeRect or hides it for NONE. The
   * listener is registered on both paths so move and scale callbacks reach this state.
   */
  private void showWipeView(final StateContext context, final WipeType wipeType, Rect wipeRect) {

    final VideoEditMainActivity activity = (VideoEditMainActivity) context.getActivity();

    final VideoDecorationView wipeImageView =
            (VideoDecorationView) activity.findViewById(R.id.sphere_main_wipe);
    if (null != wipeImageView) {
      activity.stopFling();
      activity.setWipeType(wipeType);
      if (wipeType != WipeType.NONE) {
        wipeImageView.showWipe(wipeType, wipeRect);
        wipeImageView.setDecorationViewListener(this);
        // Showing any wipe marks the edit changed, even when restoring one on entry.
        Editor.getEditor().setEdited(true);
      } else {
        wipeImageView.hideWipe();
        wipeImageView.setDecorationViewListener(this);
      }
    }
  }

  /**
   * Changes editability only when the overlay view exists and holds an object; otherwise the call
   * has no effect.
   */
  private void setWipeGestureEnabled(final StateContext context, boolean enable){
    VideoEditMainActivity activity = (VideoEditMainActivity) context.getActivity();
    final VideoDecorationView wipeImageView =
        (VideoDecorationView) activity.findViewById(R.id.sphere_main_wipe);
    if (null != wipeImageView && wipeImageView.getObject() != null) {
      wipeImageView.setEditable(enable);
    }
  }

  /**
   * Passes the overlay's new rectangle to the activity; callbacks from a view in any other kind of
   * context are dropped, as in the three handlers below.
   */
  @Override
  public void onChangeWipeRect(VideoDecorationView view, RectF rect) {
    Context context = view.getContext();
    if (context instanceof VideoEditMainActivity) {
      ((VideoEditMainActivity) context).setWipeRect(rect);
    }
  }

  @Override
  public void onChangeWipeMoving(VideoDecorationView view, boolean moving) {
    Context context = view.getContext();
    if (context instanceof VideoEditMainActivity) {
      ((VideoEditMainActivity) context).setWipeMoving(moving);
    }
  }

  @Override
  public void onWipeFling(VideoDecorationView view, float diffX, float diffY, float rate) {
    Context context = view.getContext();
    if (context instanceof VideoEditMainActivity) {
      ((VideoEditMainActivity) context).wipeFling(diffX, diffY, rate);
    }
  }

  @Override
  public void onWipeScale(VideoDecorationView view, float scale) {
    Context context = view.getContext();
    if (context instanceof VideoEditMainActivity) {
      ((VideoEditMainActivity) context).wipeScale(scale);
    }
  }

  /**
   * Locks rotation to the sensor variant of the current orientation while the hint is visible, so
   * the hint position stays valid; the OK handler in onCreateView releases it.
   */
  private void showHintView(
          VideoEditMainActivity activity,
          int x,
          int y,
          int width,
          int height,
          HintView.HintType hintType) {
    HintView hintView = (HintView) activity.findViewById(R.id.hint_view);
    if (hintView != null) {
      Configuration configuration = activity.getResources().getConfiguration();
      if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      }
      hintView.setVisibility(View.VISIBLE);
      hintView.setCenterPoint(x, y, width, height, hintType);
    }
  }

  /**
   * Switches to another edit step when the main menu selection changes; overlay gestures are
   * disabled after every switch.
   */
  @Override
  public void onMainMenuChanged(MainMenuView.MenuItem selectedItem) {
    // The context is held weakly; once it has been collected, the change is ignored.
    StateContext stateContext = weakStateContext.get();
    if (stateContext == null) {
      return;
    }
    final VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
    final Editable editable = stateContext.getEditable();
      if (selectedItem != null) {
        switch (selectedItem) {
          case IMAGE_CORRECT:
            FAUtil.sendEvent("video_correction");
            activity.setState(ImageCorrectionEditState.getInstance());
            break;
          case PROJECTION:
            FAUtil.sendEvent("video_projection");
            activity.hideStatusBar();
            activity.setState(ProjectionEditState.getInstance());
            break;

          case CROP_SIZE:
            FAUtil.sendEvent("video_cropsize");
            activity.setState(TypeCropEditState.getInstance());
            break;

          case VIDEO_TRIM:
            FAUtil.sendEvent("video_trim");
            activity.hideStatusBar();
            activity.setState(TrimEditState.getInstance());
            break;

          case FILTER:
            FAUtil.sendEvent("video_filter");
            activity.hideStatusBar();
            activity.setState(FilterEditState.getInstance());
            break;
          case BGM:
            FAUtil.sendEvent("video_bgm");
            activity.hideStatusBar();
            // Opens the BGM editor only when both a BGM type and a BGM are already set, otherwise
            // the BGM main step; the switch is requested through setStateDelay with a delay of
            // 100.
            EditState delayState = BgmMainState.getInstance();
            BgmType work = editable.getBgmType();
            Bgm bgm = editable.getBgm();
            if (work != null && bgm != null) {
              delayState = BgmEditState.getInstance();
            }
            stateContext.setStateDelay(delayState, 100L);
            break;
          case WIPE:
            // Choosing the current step returns early, so gestures stay enabled.
            return;
          case VIDEO_TELOP:
            FAUtil.sendEvent("video_telop");
            activity.setState(VideoTelopEditState.getInstance());
            break;
          default:
            break;
        }
        // Runs for each selection other than WIPE, including the default case that switches
        // nothing.
        setWipeGestureEnabled(stateContext, false);
      }
    }
}
