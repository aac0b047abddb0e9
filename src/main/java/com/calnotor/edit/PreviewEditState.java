/*
 * Runs the preview screen of the edit activity as one state that the activity switches to and
 * from. onCreateView clears the given root layout, inflates the preview menu into it, hides
 * toolbars and other fields, and wires the back, overflow menu, share and edit buttons to the
 * activity. It also records the Editor's projection and background settings at that moment. Back,
 * from the on-screen button or the action-bar home item, asks for confirmation only when the
 * Editor reports edits and then returns to the top screen. Edit hands control to
 * AnimationSelectState or ProjectionEditState, and share logs an event and starts writing the
 * image.
 */
package com.calnotor.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.util.LocalizationUtil;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.model.Projection;
import com.calnotor.utils.FAUtil;

import java.lang.ref.WeakReference;

public class PreviewEditState implements EditState {
	/**
	 * One shared instance: getInstance always returns it, so field values carry over from one
	 * entry into this state to the next.
	 */
	private static PreviewEditState sSingleton = new PreviewEditState();

	/**
	 * Held weakly so this long-lived singleton does not keep the root layout alive after the
	 * activity is gone; it is replaced on every onCreateView.
	 */
	WeakReference <View> mWeakRootView;

	/**
	 * These snapshot fields are filled near the end of onCreateView from the Editor, and
	 * mCurrentProjectionType starts equal to the initial projection type.
	 */
	protected Projection.ProjectionType mInitialProjectionType;
	protected Projection.BackgroundType mInitialBgType;
	protected int mInitialBgColor;
	protected Projection.ProjectionType mCurrentProjectionType;

	private PreviewEditState() {
	}

	public static PreviewEditState getInstance() {
		return sSingleton;
	}

	@Override
	public View onCreateView(final StateContext lStateContext, final ViewGroup lRootLayout) {
		View root = null;
		// If getActivity returns null, no setup is done and null is returned.
		final EditMainActivity2 activity = (EditMainActivity2) lStateContext.getActivity();
		if (activity != null) {
			activity.setDetectionLongTapResetFilterEnable(true);
			mWeakRootView = new WeakReference<View>(lRootLayout);
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			if (inflater != null) {
				if (lRootLayout != null) {
					// Removing the previous state's views first leaves only the preview menu in
					// the root, which then sizes its height to that content.
					lRootLayout.removeAllViews();
					lRootLayout.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				}
				// With a non-null parent, inflate attaches the layout to lRootLayout and returns
				// the parent itself. With a null parent it returns the inflated view unattached.
				root = inflater.inflate(R.layout.edit_effect_menu_image_preview, lRootLayout);

				if (root != null) {
					OnClickListener listener = new OnClickListener() {
						@Override
						public void onClick(View view) {
							onViewClicked(lStateContext, view);
						}
					};
					
					// "Stamp" & "image change" button visibility
					activity.visibleStampTextButton(false);
					activity.visibleSelectImageButton(false);
					
					//Resize menu layout
					LinearLayout menuLayout = (LinearLayout) activity.findViewById(R.id.menu_layout);
					if (menuLayout != null) {
						// The menu bar width comes from the activity, and its height wraps its
						// content.
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(activity.getMenuWidth(), LayoutParams.WRAP_CONTENT);
						menuLayout.setLayoutParams(layoutParams);
					}
				}
			}

			// Both toolbar variants are made INVISIBLE rather than GONE, so they still hold their
			// space in the layout.
			int [] toolbars = {R.id.edit_tool_bar_light, R.id.edit_tool_bar};
			for (int toolbarId : toolbars) {
				View toolBar = activity.findViewById(toolbarId);
				if (toolBar != null) {
					toolBar.setVisibility(View.INVISIBLE);
				}
			}

			ImageButton backButton = (ImageButton) activity.findViewById(R.id.preview_back_button);
			if (backButton != null) {
				backButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackButton(lStateContext);
					}
				});
			}
			ImageButton menuButton = (ImageButton) activity.findViewById(R.id.preview_menu_button);
			if (menuButton != null) {
				MediaEditEntry editEntry = activity.getMediaEditEntry();
				Editor editor = Editor.getEditor();

				// The menu button shows when there is an edit entry, or when there is none but the
				// Editor reports edits. It stays invisible only when both are absent.
				if (editEntry != null) {
					menuButton.setVisibility(View.VISIBLE);
				} else {
					if (editor.isEdited() == true) {
						menuButton.setVisibility(View.VISIBLE);
					} else {
						menuButton.setVisibility(View.INVISIBLE);
					}
				}
				menuButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						// The entry is read again at click time, so the dialog items match the
						// media's current state rather than its state when the view was built.
						MediaEditEntry editEntry = activity.getMediaEditEntry();
						if (editEntry != null) {
							// An exported entry offers only delete. An unexported entry offers
							// original at index 0 and delete at any other index. With no entry,
							// only the original-media item is offered.
							if (editEntry.isExported() == true) {
								String[] items = new String[1];
								items[0] = activity.getResources().getString(R.string.edit_preview_menu_delete_image);	// Delete current edit media
								builder.setItems(items, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										activity.deleteMedia();
									}
								});
							} else {
								String[] items = new String[2];
								items[0] = activity.getResources().getString(R.string.edit_preview_menu_original);	// Show original media
								items[1] = activity.getResources().getString(R.string.edit_preview_menu_delete_image);	// Delete current edit media
								builder.setItems(items, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == 0) {
											// Show original media
											activity.showOriginalMedia();
										} else {
											// Delete current edit media
											activity.deleteMedia();
										}
									}
								});
							}
						} else {
							// Show original media
							String[] items = new String[1];
							items[0] = activity.getResources().getString(R.string.edit_preview_menu_original);
							builder.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity.showOriginalMedia();
								}
							});
						}
						// A null listener means cancel just dismisses the dialog.
						builder.setNegativeButton(activity.getString(
								LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}

			FrameLayout btnShare = (FrameLayout) activity.findViewById(R.id.edit_top_share_button);
			if (btnShare != null) {
				btnShare.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						goToShareScreen(lStateContext);
					}
				});
			}

			FrameLayout btnEdit = (FrameLayout) activity.findViewById(R.id.edit_top_edit_button);
			if (btnEdit != null) {
				btnEdit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						FAUtil.sendEvent("pic_edit");
						// The angle is saved before the header views switch and the view ratio is
						// reset.
						activity.saveCurrentAgnle();

						activity.visibleHeaderView(true);
						activity.visiblePreviewHeaderView(false);

						// reset ratio
						activity.resetViewRatio();

						// Animation media goes to AnimationSelectState, and the gallery opens only
						// when the media is not exported and a thumbnail URI exists. Other media
						// goes to ProjectionEditState.
						if (activity.isAnimation()) {
							activity.setState(AnimationSelectState.getInstance());
							
							//Show Gallery
							if (activity.isMediaExported() == false) {
								if (activity.getmThumbnailUri() != null) {
									activity.showGallery();
								}
							}
						} else {
							activity.setState(ProjectionEditState.getInstance());
						}
					}
				});
			}

			RelativeLayout recommadField = (RelativeLayout) activity.findViewById(R.id.edit_top_recomemo_field);
			if (recommadField != null) {
				recommadField.setVisibility(View.INVISIBLE);
			}

			// Snapshot of the Editor's projection and background values as they stand when the
			// preview is shown.
			Editor editor = Editor.getEditor();
			mInitialProjectionType = editor.getProjectionType();
			mCurrentProjectionType = mInitialProjectionType;
			mInitialBgType = editor.getBackgroundType();
			mInitialBgColor = editor.getBackgroundColor();

			activity.setGestureEnabled(true);

			MediaEditEntry editEntry = activity.getMediaEditEntry();
			if (editEntry != null) {
				// For exported media the edit field is hidden.
				if (editEntry.isExported() == true) {
					RelativeLayout editField = (RelativeLayout) activity.findViewById(R.id.edit_top_edit_field);
					if (editField != null) {
						editField.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
		return root;
	}

	@Override
	public void onViewClicked(StateContext lStateContext, View v) {
	}

	@Override
	public boolean onCreateOptionsMenu(StateContext lStateContext, Menu menu) {
		return true;
	}

	@Override
	public boolean onMenuItemClicked(StateContext lStateContext, MenuItem item) {
		// Only the action-bar home item is handled, by routing it to the same back logic. Any
		// other item returns false for default handling.
		switch (item.getItemId()) {
		case android.R.id.home:
			// Catch home button of action bar
			return onBackClicked(lStateContext, item);
		}
		return false;
	}

	@Override
	public boolean onBackClicked(final StateContext lStateContext, MenuItem item) {
		EditMainActivity2 activity = (EditMainActivity2) lStateContext.getActivity();

		Editor editor = Editor.getEditor();
		// Confirmation is asked only when the Editor reports edits: OK leads to goBackScreen, and
		// cancel leaves the preview as it is. Either way the method returns true to mark the event
		// as handled.
		if (editor.isEdited() == true) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
			builder.setMessage(activity.getString(
					LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)));
			builder.setPositiveButton(activity.getString(
					LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					goBackScreen(lStateContext);
				}
			});
			builder.setNegativeButton(activity.getString(
					LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			goBackScreen(lStateContext);
		}
		return true;
	}

	@Override
	public void onExit(StateContext lStateContext) {
	}

	@Override
	public void init() {
	}

	/**
	 * Handler for the on-screen back button. It uses the same confirm-then-leave flow as
	 * onBackClicked but returns nothing.
	 */
	private void onBackButton(final StateContext lStateContext){
		EditMainActivity2 activity = (EditMainActivity2) lStateContext.getActivity();
		Editor editor = Editor.getEditor();
		if (editor.isEdited() == true) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
			builder.setMessage(activity.getString(
					LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)));
			builder.setPositiveButton(activity.getString(
					LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					goBackScreen(lStateContext);
				}
			});
			builder.setNegativeButton(activity.getString(
					LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			goBackScreen(lStateContext);
		}
	}

	private void goToShareScreen(final StateContext lStateContext) {
		EditMainActivity2 activity = (EditMainActivity2) lStateContext.getActivity();
		// A null model name is logged as "No data", and a present one has its surrounding
		// whitespace trimmed.
		String modelname = activity.getModelName();
		if (modelname != null) {
			modelname = modelname.trim();
		} else {
			modelname = "No data";
		}
		Bundle parameter = new Bundle();
		parameter.putString("theta_model_name", modelname);
		FAUtil.sendEvent("pic_share", parameter);

		// The analytics event is sent before image writing starts.
		activity.startImageWrite();
	}

	private void goBackScreen(final StateContext lStateContext) {
		EditMainActivity2 activity = (EditMainActivity2) lStateContext.getActivity();
		// Leaving this state always ends at the activity's top screen.
		activity.gotoTop();
	}

	@Override
	public void onHeightChanged(StateContext lStateContext, int base, int current) {
	}

	@Override
	public GestureDetector.OnGestureListener getOnGestureListener(StateContext context) {
		// This state supplies no gesture listener.
		return null;
	}

	/**
	 * Returning true leaves the options menu shown unchanged.
	 */
	@Override
	public boolean onPrepareOptionsMenu(StateContext lStateContext, Menu menu) {
		return true;
	}

}
