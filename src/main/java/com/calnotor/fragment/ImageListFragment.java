/*
 * Shows a list of selected images, each row with a thumbnail and its date taken, and passes a
 * tapped image's content URI to the host TimelapseListActivity if the file still exists. The image
 * list arrives through the arguments built by newInstance. It is saved under the same key in
 * onSaveInstanceState and read back in onCreate, so a recreated fragment keeps its list. The
 * activity captured in onAttach is both the adapter's context and the click target. sort reorders
 * rows by date taken with ComparableList, and invalidate swaps in a new list and adapter once the
 * view exists.
 */
package com.calnotor.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotor.R;
import com.calnotor.activity.TimelapseListActivity;
import com.calnotor.utils.UriUtil;
import com.calnotor.view.SelectedImage;
import com.calnotor.view.TimelapseListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;

public class ImageListFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private static final String ARG_IMAGES = "images";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Backing list for the rows and for click lookups; invalidate replaces it and
     * reflectionImageList copies it out.
     */
    private ArrayList<SelectedImage> mImageList;
    private String mParam2;

    private ListView mEditList;
    public TimelapseImageListAdapter mTimelapseImageListAdapter;

    /**
     * Host activity, set in onAttach and cleared in onDetach; the adapter uses it as context and
     * the click handler casts it to TimelapseListActivity.
     */
    private Activity mListener;

    public static ImageListFragment newInstance(ArrayList<SelectedImage> images, String param2) {
        ImageListFragment fragment = new ImageListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_IMAGES, images);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ImageListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start reads the arguments; after recreation only the image list is read back,
        // from the key onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                mImageList = getArguments().getParcelableArrayList(ARG_IMAGES);
                mParam2 = getArguments().getString(ARG_PARAM2);
            }
        } else {
            mImageList = savedInstanceState.getParcelableArrayList(ARG_IMAGES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_timelapse_list, container, false);
        mEditList = view.findViewById(R.id.imagelist);

        // mListener is already set here, since onAttach runs before onCreateView in the fragment
        // lifecycle.
        mTimelapseImageListAdapter = new TimelapseImageListAdapter(mListener, mImageList);
        mEditList.setAdapter(mTimelapseImageListAdapter);

        mEditList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks up the tapped row by position in mImageList and builds its MediaStore
                // external-images URI from the image id. The selection is forwarded only when
                // UriUtil reports the file exists, so a row for a deleted image does nothing. The
                // host must be a TimelapseListActivity for the cast to succeed.
                SelectedImage selectImage = mImageList.get(position);
                Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selectImage.getImageId());
                if (UriUtil.uriFileExists(getActivity(), imageUri)) {
                    ((TimelapseListActivity) mListener).onSelectImage(imageUri);
                }
            }
        });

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
     * Row adapter that fills a thumbnail, a timestamp image view and a date text for each image,
     * and hands thumbnail loading to the inherited loadBitmap.
     */
    private class TimelapseImageListAdapter extends TimelapseListAdapter {

        private LayoutInflater mInflater = null;

        private Context mContext;
        private ArrayList<SelectedImage> mImage;
        /**
         * Placeholder bitmap, decoded on the first getView call; while it is null, mWidth and
         * mHeight are not yet measured.
         */
        private Bitmap mLoadImage;

        private int mWidth;
        private int mHeight;

        public TimelapseImageListAdapter(Context context, ArrayList<SelectedImage> imageList) {
            super(context, imageList);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mContext = context;
            mImage = imageList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row and inflates only when none is given.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.fragment_timelapse_list_item, parent, false);
            }

            SelectedImage image = mImage.get(position);
            ImageView imageThumbnail = convertView.findViewById(R.id.image);
            ImageView imageTimestamp = convertView.findViewById(R.id.image_timestamp);
            TextView eventDetailView = convertView.findViewById(R.id.date);

            // Runs on the first row only: the width is the full display width, the height is the
            // row's natural height measured with unspecified specs, and the loading placeholder is
            // decoded; later rows reuse all three.
            if (mLoadImage == null) {
                WindowManager windowManager = (WindowManager) mListener.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                mWidth = point.x;

                convertView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                mHeight = convertView.getMeasuredHeight();
                mLoadImage = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.loading_image);
            }

            Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image.getImageId());
            // Passes the image URI, the three row views, the placeholder and the measured size to
            // the inherited loader.
            this.loadBitmap(mContext, imageUri, imageThumbnail, imageTimestamp, eventDetailView, mLoadImage, mWidth, mHeight);

            // A positive date taken is formatted as milliseconds into yyyy/MM/dd and HH:mm:ss
            // joined by two spaces. Zero or a negative value clears the text, so a recycled row
            // shows no stale date.
            if (image.getDateTaken() > 0) {
                eventDetailView.setText(new SimpleDateFormat("yyyy/MM/dd").format(image.getDateTaken())
                        + "  "
                        + new SimpleDateFormat("HH:mm:ss").format(image.getDateTaken())
                );
            } else {
                eventDetailView.setText(null);
            }

            return convertView;
        }
    }

    /**
     * isAsc true orders oldest first by date taken and false newest first; the adapter's own sort
     * reorders the rows, then it is told to redraw.
     */
    public void sort(boolean isAsc) {
        mTimelapseImageListAdapter.sort(new ComparableList(isAsc));
        mTimelapseImageListAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the given list, so later changes by the caller don't reach the rows, and builds a
     * fresh adapter. onCreateView must have run first, since it sets mEditList.
     */
    public void invalidate(ArrayList<SelectedImage> selectedImages) {
        mImageList = new ArrayList<>(selectedImages);
        mTimelapseImageListAdapter = new TimelapseImageListAdapter(mListener, mImageList);
        mEditList.setAdapter(mTimelapseImageListAdapter);
        mTimelapseImageListAdapter.notifyDataSetChanged();
    }

    /**
     * Orders images by date taken: direction true is ascending, false descending, and equal dates
     * compare as 0.
     */
    public static class ComparableList implements Comparator<SelectedImage> {

        boolean direction;

        public ComparableList(boolean aDirection) {
            direction = aDirection;
        }

        @Override
        public int compare(SelectedImage lImage, SelectedImage rImage) {
            int comparator = 0;

            if (lImage.getDateTaken() == rImage.getDateTaken()) {
                comparator = 0;
            } else {
                // Example: dates 100 and 200 give -1 when ascending and 1 when descending, so the
                // earlier image sorts first only when direction is true.
                if (direction) {
                    comparator = (lImage.getDateTaken() < rImage.getDateTaken()) ? -1 : 1;
                } else {
                    comparator = (rImage.getDateTaken() < lImage.getDateTaken()) ? -1 : 1;
                }
            }
            return comparator;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key as the arguments, so onCreate reads the list back the same way.
        outState.putParcelableArrayList(ARG_IMAGES, mImageList);
    }

    /**
     * Returns a copy, so callers can't change the fragment's list.
     */
    public ArrayList<SelectedImage> reflectionImageList() {
        return new ArrayList<>(mImageList);
    }
}
