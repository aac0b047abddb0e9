/*
 * Drives the video editor's background color screen as a singleton edit state. onCreateView
 * inflates the menu into the container, wires the back, write and picture buttons, and sets up two
 * color seek bars: one picks the hue, the other saturation and brightness. Both bars share mHue,
 * mSaturation and mBrightness, so each bar's new color keeps the components set by the other. Menu
 * clicks either switch between the filter and background tabs or move the activity to another edit
 * state. onCreateView must run before onViewClicked or onMainMenuChanged, because it stores the
 * weak references those methods read.
 */
package com.pelvilia.edit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.edit.helper.EditBackgroundFilterMenuHelper;
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.FAUtil;
import com.calnotor.view.ColorSeekBar;
import com.calnotor.view.MainMenuView;
import com.pelvilia.activity.VideoEditMainActivity;
import com.pelvilia.model.Bgm;
import com.pelvilia.view.VideoMainMenuView;
import com.bellatra.theta.movie.MovieEquirectangular;

import java.lang.ref.WeakReference;

public class HueEditState implements EditState, EditState.ViewOrientation
		, MainMenuView.OnMainMenuClickListener {
	private static final Logger LOG =
			new Logger(FilterEditState.class.getSimpleName());
	/**
	 * Created once when the class loads, so the field values carry over between visits to this
	 * screen until onCreateView or init overwrites them.
	 */
	private static final HueEditState sSingleton = new HueEditState();
	
	/**
	 * The HSV parts of the current background: hue in whole degrees from 0 to 359, saturation and
	 * brightness from 0 to 1.
	 */
	int mHue = 0;
	float mBrightness = 0.0f;
	float mSaturation = 1.0f;
	/**
	 * Reset to 0 by init.
	 */
	int mScrollX;
	/**
	 * Held weakly so the singleton does not keep the inflated view or the state context alive
	 * after the screen is gone; every use must allow get() to return null.
	 */
	WeakReference<View> mWeakRootView;
	WeakReference<StateContext> weakStateContext;

	
	private HueEditState() {
		LOG.i("HueEditState()");
	}
	

	public static HueEditState getInstance() {
		LOG.i("getInstance()");
		return sSingleton;
	}


	@Override 
	public void init() {
		LOG.i("init()");
		mScrollX = 0;
	}

	@Override
	public View onCreateView(StateContext stateContext, ViewGroup container) {
		LOG.i("onCreateView()");
		// Stored because onMainMenuChanged receives no context argument.
		weakStateContext = new WeakReference<>(stateContext);
		final VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
		
		View view = null;
		if(activity != null) {
			final LayoutInflater inflater = (LayoutInflater) activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			if(inflater != null) {
				// Removes the previous state's menu and lets the container's height follow the
				// newly inflated layout.
				if(container != null) {
					container.removeAllViews();
					container.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				// Because a root is passed, the layout is attached to the container, and the view
				// returned is the container itself.
				view = inflater.inflate(R.layout.edit_effect_menu_video_hue, container);
				if(view != null) {
					mWeakRootView = new WeakReference<>(view);
					EditBackgroundFilterMenuHelper.setOnClickListener(view,
							new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onViewClicked(stateContext, v);
						}
					});
					
					// Highlights the background tab, since this state is the background editor.
					EditBackgroundFilterMenuHelper.setSelected(view,
							EditBackgroundFilterMenuHelper.EditBackgroundFilterMenuItem.EDIT_BACKGROUND, true);
					
					// リサイズに対応する
					LinearLayout layout = (LinearLayout)activity.findViewById(R.id.menu_layout);
					if (layout != null) {
						layout.setLayoutParams(new LinearLayout.LayoutParams(activity
								.getMenuWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
					}
					// The activity is passed as the StateContext, so the corner backgrounds match
					// the current orientation from the start.
					changeCorner(activity,
							activity.getResources().getConfiguration().orientation);
					activity.firstChangeSeekMenuLayout();

				}
				
			
			}
			
			// The back button first restores the view angle, then runs the same confirm-or-leave
			// logic as the toolbar back item.
			final FrameLayout backButton = (FrameLayout) activity.findViewById(R.id.back_btn);
			if(backButton != null) {
				backButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						activity.revertAngle();
						onBackButton(stateContext);
					}
				});
			}
			
			final FrameLayout writeButton = (FrameLayout) activity.findViewById(R.id.write_btn);
			if(writeButton != null) {
				writeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goToPreview(stateContext);
					}
				});
			}
			
			final ColorSeekBar hueSeekBar = (ColorSeekBar) activity.findViewById(R.id.hue_seek_bar);
			final ColorSeekBar bsSeekBar = (ColorSeekBar) activity.findViewById(R.id.bs_seek_bar);

			
			// Seeds both bars from the activity's current background color. For example, pure blue
			// 0xFF0000FF gives HSV (240, 1, 1), so mHue becomes 240; a fractional hue such as
			// 200.7 is truncated to 200.
			int tmpColor= activity.getBackgroundColor();
			float[] hsvColor = new float[3];
			Color.colorToHSV(tmpColor, hsvColor);
			mHue = (int)hsvColor[0];
			mSaturation = hsvColor[1];
			mBrightness = hsvColor[2];
			
			hueSeekBar.setHueValue(mHue);
			hueSeekBar.setOnColorChangeListener(
					new ColorSeekBar.OnColorChangeListener() {
						@Override
						public void onColorChangeListener(int colorBarPosition) {
							// Takes only the hue from the bar's color and pairs it with the stored
							// saturation and brightness. For example, hue 0 with saturation 0.5
							// and brightness 1 gives roughly RGB (255, 128, 128).
							final float[] hsvColor = new float[3];
					        Color.colorToHSV(colorBarPosition, hsvColor);
					        mHue = (int)hsvColor[0];
					        // Redraws the brightness/saturation bar in the new hue so both bars
					        // stay consistent.
					        bsSeekBar.setHueValueForBs(mHue);
							hsvColor[1] = mSaturation;
							hsvColor[2] = mBrightness;
					        final int color = Color.HSVToColor(hsvColor);
					        // The shifts and masks pull out the red, green and blue bytes of the
					        // ARGB int; alpha is dropped.
					        activity.setSphereBackgroundColor(color>>16& 0xFF, color >> 8 & 0xFF, color >>0& 0xFF);

						}
					}
			);
			
			// Runs once the drag ends. It rebuilds the final color the same way and records it as
			// an uppercase hex string, e.g. red 255, green 128, blue 0 becomes "#FF8000".
			hueSeekBar.setOnFinishColorChangListener(
					new ColorSeekBar.OnFinishColorChangListener() {
						@Override
						public void onColorChanged(int color) {
							final float[] hsvColor = new float[3];
					        Color.colorToHSV(color, hsvColor);
							hsvColor[1] = mSaturation;
							hsvColor[2] = mBrightness;
					        final int setColor = Color.HSVToColor(hsvColor);
					        Bundle bundle = new Bundle();
							bundle.putString("background_color", String.format("#%02X%02X%02X",Color.red(setColor),Color.green(setColor),Color.blue(setColor)));
					        FAUtil.sendEvent("video_background_color_slider", bundle);
						}
					}
					);
			
			
			bsSeekBar.setBsValue(mBrightness, mSaturation);
			bsSeekBar.setHueValueForBs(mHue);
			bsSeekBar.setOnColorChangeListener(
					new ColorSeekBar.OnColorChangeListener() {
						@Override
						public void onColorChangeListener(int color) {
							final float[] hsvColor = new float[3];
					        Color.colorToHSV(color, hsvColor);
					        // For black, colorToHSV reports saturation 0. Keeping that value would
					        // make every later hue or brightness change come out grey, so
					        // saturation is reset to 1 instead. A grey or white color has nonzero
					        // brightness and keeps its reported saturation of 0.
					        if(hsvColor[1] == 0 && hsvColor[2] == 0)
					        {
					        	mSaturation = 1.0f;
					        }
					        else
					        {
						        mSaturation = hsvColor[1];
					        }
					        mBrightness = hsvColor[2];
					        // The bar's color already contains the current hue, so it is applied
					        // directly without rebuilding it from the fields.
					        activity.setSphereBackgroundColor(color>>16& 0xFF, color >> 8 & 0xFF, color >>0& 0xFF);

						}
					}
			);
			
			bsSeekBar.setOnFinishColorChangListener(
					new ColorSeekBar.OnFinishColorChangListener() {
						@Override
						public void onColorChanged(int color) {
							final float[] hsvColor = new float[3];
					        Color.colorToHSV(color, hsvColor);
							// The hue comes from the reported color; saturation and brightness
							// come from the fields the change listener just updated. For black,
							// that gives HSV (0, 1, 0), which is logged as "#000000".
							hsvColor[1] = mSaturation;
							hsvColor[2] = mBrightness;
					        final int setColor = Color.HSVToColor(hsvColor);
					        Bundle bundle = new Bundle();
							bundle.putString("background_color", String.format("#%02X%02X%02X",Color.red(setColor),Color.green(setColor),Color.blue(setColor)));
					        FAUtil.sendEvent("video_background_brightness_slider", bundle);
					        

						}
					}
					);
			
			
			// Switches the sphere background from a flat color to an image chosen through the
			// activity.
			final FrameLayout pictureBtn = (FrameLayout) activity.findViewById(R.id.picture_btn);
			pictureBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FAUtil.sendEvent("video_backimage");
					activity.setSphereBackgroundImage();
				}
			});
	
		
			
			MovieEquirectangular movieEquirectangular = activity.getMovie();
			if (movieEquirectangular != null) {
				// A movie that is not yet prepared has its resume position reset before playback
				// is started below.
				if (!movieEquirectangular.isPrepared()) {
					movieEquirectangular.resetResumePosition();
				}
			}
			(container != null ? container : view).post(new Runnable() {
				// Posted so the check runs after the new layout is attached; playback starts only
				// if it is not already running.
				@Override
				public void run() {
					LOG.i("onCreateView() run()");
					if (!activity.isPlaying()) {
						activity.doPlay(false);
					}
				}
			});
			// Looked up inside the inflated view. This state becomes its click listener and marks
			// FILTER as the selected item.
			final VideoMainMenuView mainMenuView = (VideoMainMenuView) view.findViewById(R.id.edit_main_menu);
			mainMenuView.setOnMainMenuClickListener(this);
			mainMenuView.setSelectedMenuItem(MainMenuView.MenuItem.FILTER);
		}
		return view;
	}
	@Override
	public void onExit(StateContext stateContext) {
		LOG.i("onExit()");
	}
	@Override
	public boolean onBackClicked(StateContext stateContext, MenuItem item) {
		LOG.i("onBackClicked()");
		onBackButton(stateContext);
		return true;
	}
	@Override
	public boolean onCreateOptionsMenu(StateContext stateContext, Menu menu) {
		return true;
	}
	
	/**
	 * If the edit has changes, asks for confirmation first: OK leaves through
	 * onBackPreviewSettings(true), and Cancel keeps the user here. With no changes, it returns to
	 * the filter state.
	 */
	private void onBackButton(final StateContext stateContext) {
		LOG.i("onBackClicked()");
		final VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();

		if (Editor.getEditor().isEdited()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
			builder.setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)));
			builder.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.onBackPreviewSettings(true);
				}
			});
			builder.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
			builder.create().show();
		} else {
			gotoFilterEdit(stateContext);
		}
	}
	
	/**
	 * Saves the view ratio before leaving for the preview with false.
	 */
	private void goToPreview(final StateContext stateContext) {
		final VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
		activity.saveViewRatio();
		activity.onBackPreviewSettings(false);					
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(StateContext stateContext, Menu menu) {
		return true;
	}
	@Override
	public boolean onMenuItemClicked(StateContext stateContext, MenuItem item) {
		LOG.i(String.format("onMenuItemClicked(item:%s)", item));
		
		// While clicks are suppressed, returning true consumes the event so nothing else reacts to
		// it.
		if (!CheckClickable.isClickable()) {
			//クリックが抑制されている場合は無視
			return true;
		}
		
		final VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
		switch (item.getItemId()) {
		case android.R.id.home:
			// back
			return onBackClicked(stateContext, item);
		}

		// Items other than home return false, leaving them to the caller.
		return false;
	}
	
	@Override
	public void onViewClicked(StateContext stateContext, View view) {
		LOG.i(String.format("onViewClicked(view:%s)", view.getResources().getResourceEntryName(view.getId())));
		
		if (!CheckClickable.isClickable()) {
			//クリックが抑制されている場合は無視
			return;
		}
		
		final VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
		final Editable editable = stateContext.getEditable();
		// The filter tab moves the highlight and changes state only when it is not already
		// selected. The background tab only fixes the highlight, because this state already shows
		// the background editor.
		switch (view.getId()) {
		case R.id.filter_switch_button:
			if(!EditBackgroundFilterMenuHelper.getSelected(mWeakRootView.get(), EditBackgroundFilterMenuHelper.EditBackgroundFilterMenuItem.EDIT_FILTER)) {
				EditBackgroundFilterMenuHelper.setSelectedAll(mWeakRootView.get(), false);
				EditBackgroundFilterMenuHelper.setSelected(mWeakRootView.get(), EditBackgroundFilterMenuHelper.EditBackgroundFilterMenuItem.EDIT_FILTER, true);
				// toggle EDIT_FILTER/EDIT_BACKGROUND
                gotoFilterEdit(stateContext);
			}
			break;
		case R.id.background_switch_button:
			if(!EditBackgroundFilterMenuHelper.getSelected(mWeakRootView.get(), EditBackgroundFilterMenuHelper.EditBackgroundFilterMenuItem.EDIT_BACKGROUND)) {
				EditBackgroundFilterMenuHelper.setSelectedAll(mWeakRootView.get(), false);
				EditBackgroundFilterMenuHelper.setSelected(mWeakRootView.get(), EditBackgroundFilterMenuHelper.EditBackgroundFilterMenuItem.EDIT_BACKGROUND, true);
			}
			break;
            
		default:
			break;
		}
	}
	
	/**
	 * Replaces this state with the filter editor on the activity.
	 */
	void gotoFilterEdit(StateContext stateContext) {
		final VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
		activity.setState(FilterEditState.getInstance());
	}
		


	@Override
	public void changeCorner(final StateContext stateContext, int orientation) {
		final VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
		VideoMainMenuView mainMenu = (VideoMainMenuView)activity.findViewById(R.id.edit_main_menu);
		LinearLayout subMenu = (LinearLayout)activity.findViewById(R.id.edit_sub_menu);
		// Landscape uses the rounded-corner backgrounds and portrait uses the square variants; any
		// other orientation value leaves both backgrounds as they are.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			subMenu.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_top_corner));
			mainMenu.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner));
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			subMenu.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_top_corner_zero));
			mainMenu.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner_zero));
		}
	}



	@Override
	public float getViewHeight(StateContext stateContext, int orientation) {
		final VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
		final Resources resources = activity.getResources();
		// Sums three pixel dimensions: main menu, projection row and background switch. The
		// orientation argument does not change the result.
		return
				resources.getDimension(R.dimen.edit_menu_main_height)
			+	resources.getDimension(R.dimen.edit_menu_projection_height)
			+	resources.getDimension(R.dimen.edit_menu_background_switch_height);
	}
	
	@Override
	public void onHeightChanged(StateContext stateContext, int newHeight,
			int oldHeight) {
	}
	@Override
	public void onMainMenuChanged(MainMenuView.MenuItem item) {
		final StateContext stateContext = weakStateContext.get(); 
		// Returns quietly if the context has already been collected.
		if (stateContext == null) {
			return;
		}
		final VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
		final Editable editable = stateContext.getEditable();

			// A null item is ignored. Each case records an analytics event and then switches
			// state; FILTER and any other unlisted items do nothing.
			if(item!=null){
				switch (item) {
					case VIDEO_TRIM:
						FAUtil.sendEvent("video_trim");
						activity.setState(TrimEditState.getInstance());
						break;
					case WIPE:
						FAUtil.sendEvent("video_wipe");
						activity.setState(WipeEditState.getInstance());
						break;
					case IMAGE_CORRECT:
						FAUtil.sendEvent("video_correction");
						activity.setState(ImageCorrectionEditState.getInstance());
						break;
					case CROP_SIZE:
						FAUtil.sendEvent("video_cropsize");
						activity.setState(TypeCropEditState.getInstance());
						break;
					case PROJECTION:
						FAUtil.sendEvent("video_projection");
						activity.setState(ProjectionEditState.getInstance());
						break;
					case VIDEO_TELOP:
						FAUtil.sendEvent("video_telop");
						activity.setState(VideoTelopEditState.getInstance());
						break;
					case BGM:

						// Opens the BGM editor directly only when both a BGM type and a track are
						// already set; otherwise it opens the BGM main screen. This switch goes
						// through setStateDelay with 100 rather than setState.
						EditState editState = BgmMainState.getInstance();
						final BgmType bgmType = editable.getBgmType();
						final Bgm bgm = editable.getBgm();

						if(bgmType != null && bgm != null){
							editState = BgmEditState.getInstance();
						}
						FAUtil.sendEvent("video_bgm");
						stateContext.setStateDelay(editState, 100);
						break;
					default:
						break;
				}
			}
	}


}
