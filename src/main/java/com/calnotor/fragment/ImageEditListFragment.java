/*
 * Shows the timelapse images in a TouchListView through a private subclass of TimelapseListAdapter
 * built over the list passed in the arguments. Dragging a row reorders the list by removing the
 * item and inserting it at the target index. The view's remove callback removes rows directly, and
 * each row's delete button asks for confirmation first. When a confirmed delete leaves one or no
 * images, the host, which must be a TimelapseEditActivity, is told through onNodata.
 */
package com.calnotor.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalnevo.util.LocalizationUtil;
import com.calnotor.R;
import com.calnotor.activity.TimelapseEditActivity;
import com.calnotor.view.SelectedImage;
import com.calnotor.view.TimelapseListAdapter;
import com.calnotor.view.TouchListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Image edit list fragment.
 * Displays the timelapse images in a list that can be reordered and deleted.
 */
public class ImageEditListFragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_IMAGES = "images";
    /**
     * Key for a string argument that onCreate copies into mParam2.
     */
    private static final String ARG_PARAM2 = "param2";

    private ArrayList<SelectedImage> mImageList;
    private String mParam2;
    /**
     * Created in onCreateView, so it is null before the view exists; the list callbacks and delete
     * dialogs go through it.
     */
    public TimelapseImageEditListAdapter mTimelapseImageEditListAdapter;
    private Activity mListener;

    public ImageEditListFragment() {
    }

    public static ImageEditListFragment newInstance(ArrayList<SelectedImage> images, String param2) {
        ImageEditListFragment fragment = new ImageEditListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_IMAGES, images);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mImageList = getArguments().getParcelableArrayList(ARG_IMAGES);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_timelapse_edit_list, container, false);
        TouchListView imageListView = view.findViewById(R.id.editlist);
        // Uses mListener as the context, so the fragment must be attached before its view is
        // created.
        mTimelapseImageEditListAdapter = new TimelapseImageEditListAdapter(mListener, mImageList);
        imageListView.setAdapter(mTimelapseImageEditListAdapter);
        // Both listeners are field initialisers further down, so they already exist when the view
        // is built.
        imageListView.setDropListener(onDrop);
        imageListView.setRemoveListener(onRemove);

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Binds each row to the fragment's mImageList by position: a thumbnail via the inherited
     * loadBitmap, the date taken, a delete button and a check icon.
     */
    private class TimelapseImageEditListAdapter extends TimelapseListAdapter {
        private LayoutInflater mInflater = null;
        private ArrayList<SelectedImage> mImage;
        private Context mContext;
        private int mWidth;
        private int mHeight;
        /**
         * The placeholder bitmap also serves as a flag, so the row size is measured only once.
         */
        private Bitmap mLoadImage;

        public TimelapseImageEditListAdapter(Context context, ArrayList<SelectedImage> data) {
            super(context, data);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mContext = context;
            mImage = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; only its contents are rebound below.
            if (convertView == null) {
                convertView = mListener.getLayoutInflater().inflate(
                        R.layout.fragment_timelapse_list_item, parent, false);
            }
            // Reads from the fragment's list rather than mImage, relying on both being the same
            // list given to the constructor.
            SelectedImage selectedImage = mImageList.get(position);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            ImageView imageViewTimestamp = (ImageView) convertView
                    .findViewById(R.id.image_timestamp);
            TextView date = (TextView) convertView.findViewById(R.id.date);

            // Initialize item size and loading image
            if (mLoadImage == null) {
                // The row width is the full display width.
                Display display = ((WindowManager) mListener
                        .getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
                Point dispSize = new Point();
                display.getSize(dispSize);
                mWidth = dispSize.x;

                int measureSpec = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                // Measuring with UNSPECIFIED in both dimensions gives the row's natural height,
                // which is reused for every row.
                convertView.measure(measureSpec, measureSpec);
                mHeight = convertView.getMeasuredHeight();
                mLoadImage = BitmapFactory.decodeResource(mContext.getResources(),
                        R.mipmap.loading_image);
            }

            long id = selectedImage.getImageId();
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            // Hands the content Uri, the target views, the placeholder and the measured size to
            // the inherited loadBitmap.
            loadBitmap(mContext, uri, imageView, imageViewTimestamp,
                    date, mLoadImage, mWidth, mHeight);

            // テキスト情報をセット
            if (selectedImage.getDateTaken() > 0) {
                // The formatters use the default locale and time zone, and the output puts the
                // date and the time two spaces apart.
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd");
                SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
                date.setText(sdfDate.format(selectedImage.getDateTaken()) + "  "
                        + sdfTime.format(selectedImage.getDateTaken()));
            } else {
                date.setText(null);
            }

            // Set click listeners to delete button
            ImageView imageViewDelete = (ImageView) convertView
                    .findViewById(R.id.delete);
            imageViewDelete.setVisibility(View.VISIBLE);
            // The listener captures the position at bind time and is replaced whenever the row is
            // rebound.
            imageViewDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(mListener)
                            .setTitle(getString(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog__delete_item)))
                            .setPositiveButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_positive_button)),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SelectedImage selectedImage = mImageList.get(position);
                                            // Removal goes through the adapter so the list view
                                            // can refresh.
                                            mTimelapseImageEditListAdapter.remove(selectedImage);
                                            // E.g. deleting one of two images leaves one, so the
                                            // host is notified; this casts the context to
                                            // TimelapseEditActivity.
                                            if (mImageList.size() <= 1) {
                                                ((TimelapseEditActivity)mContext).onNodata();
                                                return;
                                            }
                                        }
                                    })
                            .setNegativeButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_negative_button)),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {    }
                                    })
                            .show();
                }
            });

            // Display check box
            ImageView iconCheck = (ImageView) convertView
                    .findViewById(R.id.select);
            // The check icon is made visible on every row.
            iconCheck.setVisibility(View.VISIBLE);

            return convertView;
        }
    }

    private TouchListView.DropListener onDrop =
            new TouchListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // The target index refers to the list after removal: moving from 0 to 3
                    // removes the first item, shifts the others up and inserts it at index 3.
                    SelectedImage item = mTimelapseImageEditListAdapter.getItem(from);

                    mTimelapseImageEditListAdapter.remove(item);
                    mTimelapseImageEditListAdapter.insert(item, to);
                }
            };

    private TouchListView.RemoveListener onRemove =
            new TouchListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    // Removes the item at once, without the confirmation dialog the delete button
                    // uses, and does not check for an empty list.
                    SelectedImage item = mTimelapseImageEditListAdapter.getItem(which);

                    mTimelapseImageEditListAdapter.remove(item);
                }
            };

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
