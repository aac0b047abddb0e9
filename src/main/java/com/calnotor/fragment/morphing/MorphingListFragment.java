/*
 * Shows the activity's edit item list in a drag-capable list and lets the user switch between a
 * delete mode and a sort mode. The adapter is built on the list returned by the activity, and
 * ArrayAdapter keeps that list as its backing store, so the removals and reorders it makes change
 * that same list. setEditMode is the single switch: it updates the adapter's row layout, the drop
 * listener, the two header buttons and the toolbar title together. Deleting a row asks for
 * confirmation first and is refused with an error dialog while two or fewer items remain.
 */
package com.calnotor.fragment.morphing;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalnevo.util.LocalizationUtil;
import com.calnotor.R;
import com.calnotor.activity.MorphingEditActivity;
import com.calnotor.model.morphing.MorphingItem;
import com.calnotor.view.MorphingListItemImageView;
import com.calnotor.view.TouchListView;

import java.text.SimpleDateFormat;
import java.util.List;

public class MorphingListFragment extends Fragment {

    private static final String TAG = "MorphingListFragment";

    /**
     * In delete mode each row shows a delete icon and dragging is off; in sort mode rows show a
     * handle and the drop listener is installed.
     */
    enum EditMode {
        delete, sort
    }

    /**
     * Moves an item by removing it and then inserting it, so the target index applies to the
     * shortened list: with [A,B,C], from 0 to 2 gives [B,C] and then [B,C,A].
     */
    private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            MorphingItem item = mListAdapter.getItem(from);
            mListAdapter.remove(item);
            mListAdapter.insert(item, to);
        }
    };

    /**
     * Registered for every mode, unlike onDrop, which is attached only in sort mode.
     */
    private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
        @Override
        public void remove(int which) {
            mListAdapter.remove(mListAdapter.getItem(which));
        }
    };

    /**
     * Assigned only in onCreateView; setEditMode and updateList dereference it, so they rely on
     * onCreateView having run first.
     */
    MorphingImageEditListAdapter mListAdapter;

    public MorphingListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_morphing_list, container, false);

        MorphingEditActivity activity = getMorphingEditActivity();

        List<MorphingItem> list = activity.getEditItemList();

        TouchListView listView = (TouchListView) view.findViewById(R.id.editlist);
        // The adapter has to be assigned before setEditMode is called below, because setEditMode
        // calls straight into it.
        listView.setAdapter(mListAdapter = new MorphingImageEditListAdapter(activity, list));
        listView.setRemoveListener(onRemove);

        view.findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(EditMode.delete, view);
            }
        });
        view.findViewById(R.id.sortButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(EditMode.sort, view);
            }
        });

        // Each newly created view starts in delete mode, which matches the adapter's default.
        setEditMode(EditMode.delete, view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the row image view's static cache once the rows that used it are gone.
        MorphingListItemImageView.clearCache();
    }

    /**
     * Reapplying the current mode makes the adapter call notifyDataSetChanged, which redraws the
     * rows after the list has changed; it does nothing while the view or list view is missing.
     */
    public void updateList() {
        Log.d(TAG, "updateList");
        View view = getView();
        if (view == null) {
            return;
        }
        TouchListView listView = (TouchListView) view.findViewById(R.id.editlist);
        if (listView == null) {
            return;
        }
        // The outer class can read the inner adapter's private field directly.
        setEditMode(mListAdapter.mEditMode, view);
    }

    private void setEditMode(EditMode mode, View view) {
        if (view == null) {
            return;
        }

        mListAdapter.setEditMode(mode);

        TouchListView listView = (TouchListView) view.findViewById(R.id.editlist);
        ImageView delete = (ImageView) view.findViewById(R.id.deleteButton);
        ImageView sort = (ImageView) view.findViewById(R.id.sortButton);

        MorphingEditActivity activity = getMorphingEditActivity();
        // Disabling the button for the mode already in effect means only the other mode's button
        // responds to taps.
        if (mode == EditMode.delete) {
            listView.setDropListener(null);
            delete.setEnabled(false);
            sort.setEnabled(true);

            activity.setToolbarTitle(activity.getString(R.string.morphing_title_delete_image));

            delete.setImageResource(R.mipmap.morphing_delete_active);
            sort.setImageResource(R.mipmap.morphing_sort_normal);
        } else {
            listView.setDropListener(onDrop);
            delete.setEnabled(true);
            sort.setEnabled(false);

            activity.setToolbarTitle(activity.getString(R.string.morphing_title_sort_image));

            delete.setImageResource(R.mipmap.morphing_delete_normal);
            sort.setImageResource(R.mipmap.morphing_sort_active);
        }
    }

    /**
     * Returns null when the fragment is not attached.
     */
    public MorphingEditActivity getMorphingEditActivity() {
        return (MorphingEditActivity) getActivity();
    }

    /**
     * Nothing is shown when the activity is missing or destroyed, because a dialog needs a live
     * window. A null negative listener means that button only closes the dialog.
     */
    private void showDeleteDialog(DialogInterface.OnClickListener listener) {
        final MorphingEditActivity activity = getMorphingEditActivity();
        if (activity == null) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        DialogInterface.OnClickListener positiveButtonListener = listener;
        DialogInterface.OnClickListener negativeButtonListener = null;
        AlertDialog alertDialog = builder
                .setTitle(getString(LocalizationUtil.getLocalizedResource(
                        R.string.timelapse_dialog__delete_item)))
                .setPositiveButton(getString(LocalizationUtil.getLocalizedResource(
                        R.string.common_dialog_positive_button)), positiveButtonListener)
                .setNegativeButton(getString(LocalizationUtil.getLocalizedResource(
                        R.string.common_dialog_negative_button)), negativeButtonListener)
                .create();
        alertDialog.show();
    }

    /**
     * A title and a single OK button; callers here pass a null listener, so OK only closes it.
     */
    private void showDeleteErrorDialog(DialogInterface.OnClickListener listener) {
        final MorphingEditActivity activity = getMorphingEditActivity();
        if (activity == null) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        DialogInterface.OnClickListener positiveButtonListener = listener;
        AlertDialog alertDialog = builder
                .setTitle(getString(LocalizationUtil.getLocalizedResource(
                        R.string.morphing_error_delete_image)))
                .setPositiveButton(getString(LocalizationUtil.getLocalizedResource(
                        R.string.common_dialog_ok_button)), positiveButtonListener)
                .create();
        alertDialog.show();
    }


    private class MorphingImageEditListAdapter extends ArrayAdapter<MorphingItem> {
        private LayoutInflater mInflater = null;
        private EditMode mEditMode = EditMode.delete;
        /**
         * This is the same list that was passed to super, so mImageList.get(position) and
         * getItem(position) return the same item.
         */
        private List<MorphingItem> mImageList;
        private Context mContext;

        public MorphingImageEditListAdapter(Context context, List<MorphingItem> list) {
            super(context, R.layout.fragment_morphing_list_item, list);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mContext = context;
            mImageList = list;
        }

        public void setEditMode(EditMode mode) {
            mEditMode = mode;
            notifyDataSetChanged();
        }

        public EditMode getEditMode() {
            return mEditMode;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final MorphingEditActivity activity = getMorphingEditActivity();
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.fragment_morphing_list_item, parent, false);
            }

            MorphingItem item = mImageList.get(position);
            TextView date = (TextView) view.findViewById(R.id.date);
            MorphingListItemImageView image = (MorphingListItemImageView) view.findViewById(R.id.image);
            image.setMorphingItem(item);
            // A non-positive timestamp clears the text, so a recycled row does not keep the
            // previous item's date.
            long dataInMillis = item.getSelectedImage().getDateTaken();
            if (dataInMillis > 0) {
                // Formats the date as "yyyy/MM/dd", then two spaces, then "HH:mm:ss", in the
                // default time zone.
                String text =
                        new SimpleDateFormat("yyyy/MM/dd").format(dataInMillis) +
                                "  " +
                                new SimpleDateFormat("HH:mm:ss").format(dataInMillis);
                date.setText(text);
            } else {
                date.setText(null);
            }

            ImageView deleteImage = (ImageView) view.findViewById(R.id.delete);
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With three items the confirmation is shown and deleting leaves two; at two
                    // or fewer only the error appears, so a delete from this row cannot take the
                    // list below two.
                    if(mImageList.size() <= 2) {
                        showDeleteErrorDialog(null);
                    } else {
                        showDeleteDialog(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Looks up the item by the bound position in the activity's list
                                // at the moment the user confirms.
                                MorphingItem item = activity.getEditItemList().get(position);
                                mListAdapter.remove(item);
                            }
                        });
                    }
                }
            });

            ImageView sorteImage = (ImageView) view.findViewById(R.id.select);
            if (mEditMode == EditMode.delete) {
                deleteImage.setVisibility(View.VISIBLE);
                sorteImage.setVisibility(View.GONE);
            } else {
                deleteImage.setVisibility(View.GONE);
                sorteImage.setVisibility(View.VISIBLE);
            }

            // A tap on the image asks the activity to open the editor for this position.
            view.findViewById(R.id.image_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick() " + position);

                    activity.startEditPosition(position);
                }
            });

            return view;
        }
    }
}
