/*
 * Drives the filter step of the video editor as a single shared instance that the activity
 * switches to. onCreateView inflates the filter menu into the container and routes every tile tap
 * to onViewClicked. It also wires the back and write buttons, loads a first-frame thumbnail
 * asynchronously, and takes the current filter from Editor, restoring the strip's last scroll
 * position. A filter tap applies the filter to both the activity and Editor, and the background
 * tab moves to HueEditState. onExit saves the scroll offset, init clears it and the filter fields,
 * and main-menu taps switch to the other edit states.
 */
package com.pelvilia.edit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.CalnoTorApplication;
import com.calnotor.edit.helper.EditBackgroundFilterMenuHelper;
import com.calnotor.edit.helper.EditFilterMenuHelper;
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.FAUtil;
import com.calnotor.view.MainMenuView;
import com.pelvilia.activity.VideoEditMainActivity;
import com.pelvilia.model.Bgm;
import com.pelvilia.utils.MovieExtractor;
import com.pelvilia.view.VideoMainMenuView;
import com.bellatra.theta.movie.MovieEquirectangular;
import com.bellatra.theta.opengl.filter.FilterType;

import java.lang.ref.WeakReference;

public class FilterEditState implements EditState, EditState.ViewOrientation, MainMenuView.OnMainMenuClickListener {

	private static final Logger LOG = new Logger(FilterEditState.class.getSimpleName());

	/**
	 * Created once and returned by every getInstance call, so the fields below outlive each view
	 * and are only cleared by init.
	 */
	private static final FilterEditState sSingleton = new FilterEditState();

	/**
	 * Held weakly so the long-lived singleton does not keep the inflated view reachable after the
	 * screen goes away; each use calls get() at the time it runs.
	 */
	WeakReference<View> mWeakRootView;

	/**
	 * Compared with each tapped filter so that re-tapping the selected tile does not reapply the
	 * filter or set the edited flag.
	 */
	private FilterType mCurrentFilterType;

	/**
	 * Scroll offset of the filter strip; it is saved in onExit, restored in onCreateView only when
	 * greater than 0, and reset to 0 by init.
	 */
	int mScrollX;

	private FilterType mInitialFilterType;

	/**
	 * Captured in onCreateView because onMainMenuChanged gets no context argument, so onCreateView
	 * has to run first.
	 */
	WeakReference<StateContext> weakStateContext;

	private FilterEditState() {

		LOG.i("FilterEditState()");
	}

	public static FilterEditState getInstance() {

		LOG.i("getInstance()");

		return sSingleton;
	}

	@Override
	public void init() {

		LOG.i("init()");

		mScrollX = 0;

		mInitialFilterType = null;
		mCurrentFilterType = null;
	}

	@Override
	public View onCreateView(final StateContext stateContext, ViewGroup container) {

		LOG.i("onCreateView()");

		final VideoEditMainActivity activity = (VideoEditMainActivity)stateContext.getActivity();

		weakStateContext = new WeakReference<>(stateContext);

		View view = null;

		if (activity != null) {
			final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (inflater != null) {
				// Clearing the container leaves only this menu in it, and WRAP_CONTENT lets its
				// height follow the inflated layout.
				if (container != null) {
					container.removeAllViews();
					container.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				// With a non-null container, inflate attaches the layout and returns the container
				// itself, so view and mWeakRootView then refer to the container.
				view = inflater.inflate(R.layout.edit_effect_menu_video_filter, container);
				if (view != null) {

					mWeakRootView = new WeakReference<>(view);

					final View.OnClickListener clickListener = new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							onViewClicked(stateContext, v);
						}
					};

					EditFilterMenuHelper.setOnClickListener(view, clickListener);
					EditBackgroundFilterMenuHelper.setOnClickListener(view, clickListener);

					EditBackgroundFilterMenuHelper.setSelected(view,
							EditBackgroundFilterMenuHelper.EditBackgroundFilterMenuItem.EDIT_FILTER, true);

					final CalnoTorApplication application = (CalnoTorApplication)activity.getApplication();
					// The callback reads mWeakRootView when it fires, so the thumbnail lands on
					// whichever view was built last.
					application.getFirstFrame(new MovieExtractor.OnFirstFrameCompleteListener() {

						@Override
						public void onCompleted(MovieExtractor movieExtractor) {

							LOG.i("onCreateView() onCompleted()");

							final Bitmap thumbnailBitmap = makeThumbnailBitmap(stateContext, movieExtractor.getFirstFrame());

							EditFilterMenuHelper.setImageFilterThumbnail(mWeakRootView.get(), thumbnailBitmap);
						}
					});

					LinearLayout menuLayout = (LinearLayout)activity.findViewById(R.id.menu_layout);
					if(menuLayout != null) {
						menuLayout.setLayoutParams(new LinearLayout.LayoutParams(activity.getMenuWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
					}
					// Applies the corner backgrounds that match the orientation at creation time.
					changeCorner(activity, activity.getResources().getConfiguration().orientation);

					activity.firstChangeSeekMenuLayout();
				}
			}

			FrameLayout backButton = (FrameLayout)activity.findViewById(R.id.back_btn);
			if(backButton != null){
				backButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackButton(stateContext);
					}
				});
			}

			FrameLayout writeButton = (FrameLayout)activity.findViewById(R.id.write_btn);
			if(writeButton != null){
				writeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						goToPreview(stateContext);
					}
				});
			}

			// Read from Editor on every build, so the highlighted tile follows the editor's filter
			// even after another state changed it.
			mInitialFilterType = Editor.getEditor().getFilterType();
			mCurrentFilterType = mInitialFilterType;

			EditFilterMenuHelper.setSelectedByVideo(container, mCurrentFilterType, true);

			MovieEquirectangular movie = activity.getMovie();
			if (movie != null && !movie.isPrepared()) {
				movie.resetResumePosition();
			}

			// Deferred with post so the offset is applied after the freshly inflated strip has
			// been laid out.
			if(mScrollX > 0){
				final HorizontalScrollView sv = (HorizontalScrollView)activity.findViewById(R.id.id_horizon);
				sv.post(new Runnable() {

					@Override
					public void run() {

						LOG.i("onCreateView() run()");

						sv.setScrollX(mScrollX);
					}
				});
			}

			(container != null ? container : view).post(new Runnable() {

				@Override
				public void run() {

					LOG.i("onCreateView() run()");

					// Posted to run after the view is attached, and only starts playback when the
					// activity is not already playing.
					if (!activity.isPlaying()) {
						activity.doPlay(false);
					}
				}
			});

			// Marks FILTER as the selected main-menu item and routes its taps to
			// onMainMenuChanged.
			VideoMainMenuView mainMenuView = (VideoMainMenuView)view.findViewById(R.id.edit_main_menu);
			mainMenuView.setOnMainMenuClickListener(this);
			mainMenuView.setSelectedMenuItem(MainMenuView.MenuItem.FILTER);
		}

		return view;
	}

	@Override
	public void onExit(StateContext stateContext) {

		LOG.i("onExit()");

		final VideoEditMainActivity activity = (VideoEditMainActivity)stateContext.getActivity();

		if(activity != null){
			HorizontalScrollView sv = (HorizontalScrollView)activity.findViewById(R.id.id_horizon);
			// Saved here so the next onCreateView can scroll the strip back to where the user left
			// it.
			mScrollX = sv.getScrollX();
		}
	}

	/**
	 * Scales the frame to the thumbnail height from resources while keeping its aspect ratio. For
	 * example, a 60px height and a 1920x960 frame give a ratio of 0.0625 and a 120x60 thumbnail.
	 * With no frame, a plain white bitmap twice as wide as it is tall is drawn instead, 120x60 for
	 * the same height.
	 */
	private Bitmap makeThumbnailBitmap(StateContext stateContext, Bitmap bitmap) {

		LOG.i("makeThumbnailBitmap()");

		final VideoEditMainActivity activity = (VideoEditMainActivity)stateContext.getActivity();

		Resources resources = activity.getResources();

		final int thumbnailHeight = (int)resources.getDimension(R.dimen.edit_menu_thumbnail_height);

		Bitmap thumbnailBitmap = null;

		if (bitmap == null) {
			LOG.w("cannot get thumbnail from movie, so take substitutes for thumbnail.");

			// 取得できない場合、代替品を用意する。
			final int thumbnailWidth = thumbnailHeight * 2;
			thumbnailBitmap = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.RGB_565);
			final Canvas canvas = new Canvas(thumbnailBitmap);
			final Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			canvas.drawRect(0, 0, thumbnailWidth, thumbnailHeight, paint);
		} else {
			final int orgImageHeight = bitmap.getHeight();
			final int orgImageWidth = bitmap.getWidth();
			// リサイズの係数.
			final float resizeRatio = (float)thumbnailHeight / (float)orgImageHeight;
			// The int cast truncates, so a fractional width is rounded down.
			final int thumbnailWidth = (int)((float)orgImageWidth * resizeRatio);
			thumbnailBitmap = Bitmap.createScaledBitmap(bitmap, thumbnailWidth, (int)((float)orgImageHeight
					* resizeRatio), false);
		}

		return thumbnailBitmap;
	}

	@Override
	public boolean onBackClicked(StateContext stateContext, MenuItem item) {

		LOG.i("onBackClicked()");

		// Always reports the back event as handled, whichever branch onBackButton takes.
		onBackButton(stateContext);
		return true;
	}
	private void onBackButton(final StateContext stateContext) {
		LOG.i("onBackClicked()");

		final VideoEditMainActivity activity = (VideoEditMainActivity)stateContext.getActivity();

		// With unsaved edits, a confirmation dialog is shown whose OK button calls
		// onBackPreviewSettings(true); Cancel only dismisses it. Without edits, the angle is
		// reverted and the flow goes through goToPreview, which passes false.
		if (Editor.getEditor().isEdited()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
			builder.setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)));
			builder.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.onBackPreviewSettings(true);
				}});
			builder.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
			builder.create().show();
		} else {
			// 角度復帰
			activity.revertAngle();
			goToPreview(stateContext);
		}
	}
	private void goToPreview(StateContext stateContext) {
		// Shared by the write button and the unedited back path; the view ratio is saved before
		// onBackPreviewSettings(false) leaves this state.
		FAUtil.sendEvent("video_confirm");
		// 画面情報の保持
		final VideoEditMainActivity activity = (VideoEditMainActivity)stateContext.getActivity();
		activity.saveViewRatio();
		activity.onBackPreviewSettings(false);
	}

	@Override
	public boolean onMenuItemClicked(StateContext stateContext, MenuItem item) {

		LOG.i(String.format("onMenuItemClicked(item:%s)", item));
		// When CheckClickable reports false, the tap is dropped but still returned as handled, so
		// nothing else processes it.
		if (!CheckClickable.isClickable()){
			return true;
		}

		final VideoEditMainActivity activity = (VideoEditMainActivity)stateContext.getActivity();
		// Only the home item is handled here; any other item returns false so the default menu
		// handling runs.
		switch (item.getItemId()) {
			case android.R.id.home:
				return onBackClicked(stateContext, item);
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(StateContext stateContext, Menu menu) {

		// No items are added; returning true still lets the options menu be shown.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(StateContext stateContext, Menu menu) {

		return true;
	}

	@Override
	public void onViewClicked(StateContext stateContext, View view) {

		LOG.i(String.format("onViewClicked(view:%s)",
				view.getResources().getResourceEntryName(view.getId())));
		if (!CheckClickable.isClickable()){
			return;
		}
		final VideoEditMainActivity activity = (VideoEditMainActivity)stateContext.getActivity();

		stateContext.getEditable();

		int id = view.getId();
		// A non-null result means the tapped view is a filter tile; anything else falls through to
		// the tab switches below.
		FilterType filterType = EditFilterMenuHelper.getVideoFilterTypeById(id);
		if (filterType != null) {
			// lookup filter type.
			if (!filterType.equals(mCurrentFilterType)) {
				mCurrentFilterType = filterType;
				// When playback is stopped, a PauseEnforcer task is started on the shared thread
				// pool before the new filter is set.
				if (!activity.isPlaying()) {
					final Void [] params = {};
					final VideoEditMainActivity.PauseEnforcer pauseEnforcer = new VideoEditMainActivity.PauseEnforcer(activity);
					pauseEnforcer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
				}
				// 選択されたフィルタに変更する
				activity.setFilter(mCurrentFilterType);

				// フィルターが変更されたらフラグを更新
				Editor.getEditor().setEdited(true);
			}

			// Runs even when the filter did not change, so Editor, the highlighted tile and the
			// analytics event stay in step with every tap.
			Editor.getEditor().setFilter(mCurrentFilterType);

			// Clearing every tile first leaves exactly one tile highlighted.
			EditFilterMenuHelper.setSelectedAll(mWeakRootView.get(), false);
			EditFilterMenuHelper.setSelectedByVideo(mWeakRootView.get(), mCurrentFilterType, true);
			
			FAUtil.sendEvent(FAUtil.getVideoFilterAction(mCurrentFilterType));

			return;
		}

		switch (id) {
		case R.id.filter_switch_button:
			// The filter tab only updates the highlight; it never changes state, because this
			// state is already the filter editor.
			if (!EditBackgroundFilterMenuHelper.getSelected(mWeakRootView.get(),
					EditBackgroundFilterMenuHelper.EditBackgroundFilterMenuItem.EDIT_FILTER)) {
				EditBackgroundFilterMenuHelper.setSelectedAll(mWeakRootView.get(), false);
				EditBackgroundFilterMenuHelper.setSelected(mWeakRootView.get(),
						EditBackgroundFilterMenuHelper.EditBackgroundFilterMenuItem.EDIT_FILTER, true);
			}
			break;

		case R.id.background_switch_button:
			// HueEditState is entered only when the background tab was not already selected, so
			// repeated taps do not switch state again.
			if (!EditBackgroundFilterMenuHelper.getSelected(mWeakRootView.get(),
					EditBackgroundFilterMenuHelper.EditBackgroundFilterMenuItem.EDIT_BACKGROUND)) {
				EditBackgroundFilterMenuHelper.setSelectedAll(mWeakRootView.get(), false);
				EditBackgroundFilterMenuHelper.setSelected(mWeakRootView.get(),
						EditBackgroundFilterMenuHelper.EditBackgroundFilterMenuItem.EDIT_BACKGROUND, true);
				gotoHueEdit(stateContext);
			}
			break;
		}
	}

	/**
	 * 色相編集に進む。
	 * @param stateContext
	 */
	void gotoHueEdit(StateContext stateContext) {

		// The analytics event is sent before switching to HueEditState.
		FAUtil.sendEvent("video_backcolor");

		final VideoEditMainActivity activity = (VideoEditMainActivity)stateContext.getActivity();

		// state transfer to the hue editor state.
		activity.setState(HueEditState.getInstance());
	}

	@Override
	public void changeCorner(StateContext stateContext, int mode) {
		final VideoEditMainActivity activity = (VideoEditMainActivity)stateContext.getActivity();

		// メインメニュー
		VideoMainMenuView mmv = (VideoMainMenuView)activity.findViewById(R.id.edit_main_menu);
		// サブメニュー
		LinearLayout subMenu = (LinearLayout)activity.findViewById(R.id.edit_sub_menu);

		// Landscape gets the rounded corner drawables and portrait gets the zero-corner variants;
		// any other orientation value leaves both backgrounds unchanged.
		if(mode == Configuration.ORIENTATION_LANDSCAPE) {
			subMenu.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_top_corner));
			mmv.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner));
		} else if (mode == Configuration.ORIENTATION_PORTRAIT) {
			subMenu.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_top_corner_zero));
			mmv.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner_zero));
		}
	}

	@Override
	public void onHeightChanged(StateContext stateContext, int oldHeight, int newHeight) {
	}

	@Override
	public float getViewHeight(StateContext context, int mode) {
		Resources resources = ((VideoEditMainActivity) context.getActivity()).getResources();
		// The menu height is the sum of three fixed dimensions, so it is the same for either mode.
		return resources.getDimension(R.dimen.edit_menu_main_height)
				+ resources.getDimension(R.dimen.edit_menu_projection_height)
				+ resources.getDimension(R.dimen.edit_menu_background_switch_height);
	}

	@Override
	public void onMainMenuChanged(MainMenuView.MenuItem menuItem) {
		final StateContext context = weakStateContext.get();

		if (context == null) {
			return;
		}

		final VideoEditMainActivity activity = (VideoEditMainActivity)context.getActivity();

		Editable editable = context.getEditable();

		if (menuItem != null) {
			switch (menuItem) {
			case VIDEO_TRIM:
				FAUtil.sendEvent("video_trim");
				// Editor is given the current filter before moving to trimming, so the thumbnails
				// there can be built with that filter.
				Editor.getEditor().filterThumbnails(mCurrentFilterType);
				activity.setState(TrimEditState.getInstance());
				break;
			case PROJECTION:
				FAUtil.sendEvent("video_projection");
				activity.setState(ProjectionEditState.getInstance());
				break;
			case VIDEO_TELOP:
				FAUtil.sendEvent("video_telop");
				activity.setState(VideoTelopEditState.getInstance());
				break;
			case WIPE:
				FAUtil.sendEvent("video_wipe");
				activity.setState(WipeEditState.getInstance());
				break;
			case BGM:
				FAUtil.sendEvent("video_bgm");
				// Opens BgmEditState when both a BGM type and a track are already set, and
				// BgmMainState otherwise. Unlike the other items, the switch is scheduled through
				// setStateDelay with a 100ms delay.
				EditState nextState = BgmMainState.getInstance();
				BgmType bgmType = editable.getBgmType();
				Bgm bgm = editable.getBgm();
				if (bgmType != null && bgm != null) {
					nextState = BgmEditState.getInstance();
				}
				context.setStateDelay(nextState, 100L);
				break;
			case IMAGE_CORRECT:
				FAUtil.sendEvent("video_correction");
				activity.setState(ImageCorrectionEditState.getInstance());
				break;
			case FILTER:
				// FILTER is the current state, so only the analytics event is sent.
				FAUtil.sendEvent("video_filter");
				break;
			case CROP_SIZE:
				FAUtil.sendEvent("video_cropsize");
				activity.setState(TypeCropEditState.getInstance());
				break;
			default:
				break;
			}
		}
	}
}
