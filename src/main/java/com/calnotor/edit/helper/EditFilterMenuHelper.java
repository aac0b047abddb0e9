/*
 * Maps a grid of 24 filter buttons to filter types for still images and for video, and fills each
 * button's thumbnail with a filtered preview. Four parallel arrays share one index: button id,
 * thumbnail view id, image filter type and video filter type, so index 6 is the THETA1 button, its
 * thumbnail, ImageFilter.FilterType.THETA1 and FilterType.THETA1. Click handling goes through
 * setOnClickListener, a clicked id becomes a type through getImageFilterTypeById or
 * getVideoFilterTypeById, and the setters update selection, while setImageFilterThumbnail draws
 * the previews separately.
 */
package com.calnotor.edit.helper;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.calnotor.R;
import com.calnotor.filter.ImageFilter;
import com.bellatra.theta.opengl.filter.FilterType;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EditFilterMenuHelper{

	/**
	 * Position here is the shared index read by every lookup, so a filter has to sit at the same
	 * position in all four arrays.
	 */
	static int[] sEditMenuButtonArrayId = {
			R.id.filter_none,		//NONE
			R.id.filter_mono,		//MONO
			R.id.filter_virgo,		//VIRGO
			R.id.filter_gemini,		//GEMINI
			R.id.filter_orion,		//ORION
			R.id.filter_libra,		//LIBRA
			R.id.filter_theta1,		//THETA1
			R.id.filter_theta2,		//THETA2
			R.id.filter_theta3,		//THETA3
			R.id.filter_theta4,		//THETA4
			R.id.filter_theta5,		//THETA5
			R.id.filter_sagittar,	//SAGITTAR
			R.id.filter_aquira,		//AQUIRA
			R.id.filter_scorpius,	//SCORPIUS
			R.id.filter_androme,	//ANDROME
			R.id.filter_coronab,	//CORONAB
			R.id.filter_serpens,	//SERPENS
			R.id.filter_delphinus,	//DELPHINUS
			R.id.filter_eridanus,	//ERIDANUS
			R.id.filter_crater,		//CRATER
			R.id.filter_pegasus,	//PEGASUS
			R.id.filter_cepheus,	//CEPHEUS
			R.id.filter_leonel,		//LEONEL
			R.id.filter_perseus,	//PERSEUS
	};

	/**
	 * Thumbnail ImageView ids, read only by setImageFilterThumbnail.
	 */
	private static int[] sEditMenuThumbnailArrayId = {
			R.id.filter_none_thumbnail,			//NONE
			R.id.filter_mono_thumbnail,			//MONO
			R.id.filter_virgo_thumbnail,		//VIRGO
			R.id.filter_gemini_thumbnail,		//GEMINI
			R.id.filter_orion_thumbnail,		//ORION
			R.id.filter_libra_thumbnail,		//LIBRA
			R.id.filter_theta1_thumbnail,		//THETA1
			R.id.filter_theta2_thumbnail,		//THETA2
			R.id.filter_theta3_thumbnail,		//THETA3
			R.id.filter_theta4_thumbnail,		//THETA4
			R.id.filter_theta5_thumbnail,		//THETA5
			R.id.filter_sagittar_thumbnail,		//SAGITTAR
			R.id.filter_aquira_thumbnail,		//AQUIRA
			R.id.filter_scorpius_thumbnail,		//SCORPIUS
			R.id.filter_androme_thumbnail,		//ANDROME
			R.id.filter_coronab_thumbnail,		//CORONAB
			R.id.filter_serpens_thumbnail,		//SERPENS
			R.id.filter_delphinus_thumbnail,	//DELPHINUS
			R.id.filter_eridanus_thumbnail,		//ERIDANUS
			R.id.filter_crater_thumbnail,		//CRATER
			R.id.filter_pegasus_thumbnail,		//PEGASUS
			R.id.filter_cepheus_thumbnail,		//CEPHEUS
			R.id.filter_leonel_thumbnail,		//LEONEL
			R.id.filter_perseus_thumbnail,		//PERSEUS
	};

	static ImageFilter.FilterType[] sImageFilterTypeList = {
			ImageFilter.FilterType.NONE,		//NONE
			ImageFilter.FilterType.MONO,		//MONO
			ImageFilter.FilterType.VIRGO,		//VIRGO
			ImageFilter.FilterType.GEMINI,		//GEMINI
			ImageFilter.FilterType.ORION,		//ORION
			ImageFilter.FilterType.LIBRA,		//LIBRA
			ImageFilter.FilterType.THETA1,		//THETA1
			ImageFilter.FilterType.THETA2,		//THETA2
			ImageFilter.FilterType.THETA3,		//THETA3
			ImageFilter.FilterType.THETA4,		//THETA4
			ImageFilter.FilterType.THETA5,		//THETA5
			ImageFilter.FilterType.SAGITTAR,	//SAGITTAR
			ImageFilter.FilterType.AQUIRA,		//AQUIRA
			ImageFilter.FilterType.SCORPIUS,		//SCORPIUS
			ImageFilter.FilterType.ANDROME,		//ANDROME
			ImageFilter.FilterType.CORONAB,		//CORONAB
			ImageFilter.FilterType.SERPENS,		//SERPENS
			ImageFilter.FilterType.DELPHINUS,	//DELPHINUS
			ImageFilter.FilterType.ERIDANUS,		//ERIDANUS
			ImageFilter.FilterType.CRATER,		//CRATER
			ImageFilter.FilterType.PEGASUS,		//PEGASUS
			ImageFilter.FilterType.CEPHEUS,		//CEPHEUS
			ImageFilter.FilterType.LEONEL,		//LEONEL
			ImageFilter.FilterType.PERSEUS,		//PERSEUS
	};

	static FilterType[] sVideoFilterTypeList = {
			FilterType.NONE,			//NONE
			FilterType.MONO,			//MONO
			FilterType.VIRGO,			//VIRGO
			FilterType.GEMINI,			//GEMINI
			FilterType.ORION,			//ORION
			FilterType.LIBRA,			//LIBRA
			FilterType.THETA1,			//THETA1
			FilterType.THETA2,			//THETA2
			FilterType.THETA3,			//THETA3
			FilterType.THETA4,			//THETA4
			FilterType.THETA5,			//THETA5
			FilterType.SAGITTAR,		//SAGITTAR
			FilterType.AQUIRA,			//AQUIRA
			FilterType.SCORPIUS,		//SCORPIUS
			FilterType.ANDROME,			//ANDROME
			FilterType.CORONAB,			//CORONAB
			FilterType.SERPENS,			//SERPENS
			FilterType.DELPHINUS,		//DELPHINUS
			FilterType.ERIDANUS,		//ERIDANUS
			FilterType.CRATER,			//CRATER
			FilterType.PEGASUS,			//PEGASUS
			FilterType.CEPHEUS,			//CEPHEUS
			FilterType.LEONEL,			//LEONEL
			FilterType.PERSEUS,			//PERSEUS
	};

	/**
	 * Stops at the first missing id, so buttons earlier in the array keep the listener while later
	 * ones get none.
	 */
	public static boolean setOnClickListener(final View root, View.OnClickListener listener){
		if(root == null){
			return false;
		}
		for(int id:sEditMenuButtonArrayId){
			View childView = root.findViewById(id);
			if(childView == null){
				return false;
			}
			childView.setOnClickListener(listener);
		}
		return true;
	}

	/**
	 * Finds the type's position in the image list and flags the button at that position, not its
	 * thumbnail; a null or unlisted type returns false without touching any view.
	 */
	public static boolean setSelectedByImage(final View root, ImageFilter.FilterType type, boolean flag){
		if(root == null){
			return false;
		}
		for(int index=0;index < sImageFilterTypeList.length;index++){
			if(sImageFilterTypeList[index].equals(type)){
				View childView = root.findViewById(sEditMenuButtonArrayId[index]);
				if(childView == null){
					return false;
				}
				childView.setSelected(flag);
				return true;
			}
		}
		return false;
	}

	/**
	 * Same lookup against the video list; because both lists share positions, FilterType.ORION and
	 * ImageFilter.FilterType.ORION both reach index 4 and the same button.
	 */
	public static boolean setSelectedByVideo(final View root, FilterType type, boolean flag){
		if(root == null){
			return false;
		}
		for(int index=0;index < sVideoFilterTypeList.length;index++){
			if(sVideoFilterTypeList[index].equals(type)){
				View childView = root.findViewById(sEditMenuButtonArrayId[index]);
				if(childView == null){
					return false;
				}
				childView.setSelected(flag);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false at the first missing button, leaving the buttons before it already changed.
	 */
	public static boolean setSelectedAll(final View root, boolean flag){
		if(root == null){
			return false;
		}
		for(int index=0;index < sEditMenuButtonArrayId.length;index++){
			View childView = root.findViewById(sEditMenuButtonArrayId[index]);
			if(childView == null){
				return false;
			}
			childView.setSelected(flag);
		}
		return true;
	}
	/**
	 * False comes back for an unselected button and also for a null root, an unlisted type or a
	 * missing view, so false alone does not tell these apart.
	 */
	public static boolean getSelectedByImage(final View root, ImageFilter.FilterType type){
		if(root == null){
			return false;
		}
		for(int index=0;index < sImageFilterTypeList.length;index++){
			if(sImageFilterTypeList[index].equals(type)){
				View childView = root.findViewById(sEditMenuButtonArrayId[index]);
				if(childView == null){
					return false;
				}
				return childView.isSelected();
			}
		}
		return false;
	}

	/**
	 * Reverse lookup by position: R.id.filter_orion is at index 4, so it yields
	 * ImageFilter.FilterType.ORION; ids outside the button array, such as thumbnail ids, give
	 * null.
	 */
	public static ImageFilter.FilterType getImageFilterTypeById(int id){
		for(int index=0;index < sEditMenuButtonArrayId.length;index++){
			if(sEditMenuButtonArrayId[index] == id){
				return sImageFilterTypeList[index];
			}
		}
		return null;
	}

	public static FilterType getVideoFilterTypeById(int id){
		for(int index=0;index < sEditMenuButtonArrayId.length;index++){
			if(sEditMenuButtonArrayId[index] == id){
				return sVideoFilterTypeList[index];
			}
		}
		return null;
	}

	// Filters the thumbnail for every filter in the background and sets the results on the UI thread
	public static void setImageFilterThumbnail(View root, final Bitmap imageThumnail){
		// Holds the root weakly so the queued work does not keep the view tree alive; if the root
		// has been collected by the time a result arrives, that result is dropped.
		final WeakReference weakRoot = new WeakReference(root);
		// One worker per available core, so on an 8-core device eight of the 24 filter tasks run
		// at once and the rest wait in the queue.
		ExecutorService es = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		// A Handler built with no arguments posts to the calling thread's Looper, so this method
		// must be called from a thread that has one.
		final Handler handler = new Handler();

		for(int index=0;index < sEditMenuThumbnailArrayId.length;index++){
			final int viewId = sEditMenuThumbnailArrayId[index];
			final ImageFilter.FilterType filter = sImageFilterTypeList[index];
			es.execute(new Runnable() {
				@Override
				public void run() {
					// Every task filters the same source bitmap on its own; results can finish in
					// any order, which is harmless because each task writes only its own view id.
					final Bitmap filteredThumbnail = filter.doFilter(imageThumnail);
					handler.post(new Runnable() {
						@Override
						public void run() {
							View root = (View)weakRoot.get();
							if(root != null){
								// The view is looked up at post time, inside the null check on the
								// weak root, so a view that is gone by then is skipped.
								ImageView imageView = root.findViewById(viewId);
								if(imageView != null){
									// Wraps the result with rounded corners; the radius is in
									// pixels, so 10 pixels whatever the screen density.
									RoundedBitmapDrawable bitmapDraw = RoundedBitmapDrawableFactory.create(root.getResources(), filteredThumbnail);
									bitmapDraw.setCornerRadius(10.0f);
									imageView.setImageDrawable(bitmapDraw);
								}
							}
						}
					});
				}
			});
		}
		// Let the pool threads end once the queued tasks are done
		es.shutdown();
	}

}
