/*
 * The picker screen: lists the pickable media of all albums, lets the user tick them within the
 * count range, and returns the ticked URIs with the directory, scroll position and select mode.
 * Apps subclass it for their own layout (photoSelectionActivityClass).
 */
package com.mirarel.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.calnotor.R;
import com.mirarel.MimeType;
import com.mirarel.internal.entity.Album;
import com.mirarel.internal.entity.Item;
import com.mirarel.internal.entity.ViewResourceSpec;
import com.mirarel.internal.model.AlbumPhotoCollection;
import com.mirarel.internal.model.SelectedUriCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * onCreate builds the selection from the intent and any saved state and then the view; the view
 * starts the "All" load, onLoad fills the list, and the done button returns the result.
 */
public class PhotoSelectionActivity extends FragmentActivity implements AlbumPhotoCollection.AlbumPhotoCallbacks {

    /**
     * Read as a Serializable List of MimeType; a missing or empty list allows every type.
     */
    public static final String EXTRA_MIME_TYPES = "com.mirarel.ui.PhotoSelectionActivity.EXTRA_MIME_TYPES";
    public static final String EXTRA_MIN_COUNT = "com.mirarel.ui.PhotoSelectionActivity.EXTRA_MIN_COUNT";
    public static final String EXTRA_MAX_COUNT = "com.mirarel.ui.PhotoSelectionActivity.EXTRA_MAX_COUNT";
    public static final String EXTRA_VIEW_SPEC = "com.mirarel.ui.PhotoSelectionActivity.EXTRA_VIEW_SPEC";
    /**
     * URIs to show as already picked; they are matched against the file URIs the list builds, by
     * equality.
     */
    public static final String EXTRA_RESUME_LIST = "com.mirarel.ui.PhotoSelectionActivity.EXTRA_RESUME_LIST";
    public static final String EXTRA_RESUME_DIRECTORY = "com.mirarel.ui.PhotoSelectionActivity.EXTRA_RESUME_DIRECTORY";
    public static final String EXTRA_RESUME_FIRST_VISIBLE_POSITION = "com.mirarel.ui.PhotoSelectionActivity.EXTRA_RESUME_FIRST_VISIBLE_POSITION";
    public static final String EXTRA_RESUME_FIRST_VISIBLE_POSITION_OFSET = "com.mirarel.ui.PhotoSelectionActivity.EXTRA_RESUME_FIRST_VISIBLE_POSITION_OFSET";
    public static final String EXTRA_RESUME_SELECT_MODE = "com.mirarel.ui.PhotoSelectionActivity.EXTRA_RESUME_SELECT_MODE";
    public static final String EXTRA_DEFAULT_DIRECTORY = "com.mirarel.ui.PhotoSelectionActivity.EXTRA_DEFAULT_DIRECTORY";
    /**
     * The keys under which setResultAndFinish puts the result.
     */
    public static final String EXTRA_RESULT_SELECTION = "com.mirarel.ui.PhotoSelectionActivity.EXTRA_RESULT_SELECTION";
    public static final String EXTRA_RESULT_DIRECTORY = "com.mirarel.ui.PhotoSelectionActivity.EXTRA_RESULT_DIRECTORY";
    public static final String EXTRA_RESULT_FIRST_VISIBLE_POSITION = "com.mirarel.ui.PhotoSelectionActivity.EXTRA_RESULT_FIRST_VISIBLE_POSITION";
    public static final String EXTRA_RESULT_FIRST_VISIBLE_POSITION_OFSET = "com.mirarel.ui.PhotoSelectionActivity.EXTRA_RESULT_FIRST_VISIBLE_POSITION_OFSET";
    public static final String EXTRA_RESULT_IMAGE_SELECT_MODE = "com.mirarel.ui.PhotoSelectionActivity.EXTRA_RESULT_IMAGE_SELECT_MODE";

    private SelectedUriCollection mCollection;
    private final AlbumPhotoCollection mPhotoCollection = new AlbumPhotoCollection();
    /**
     * The URIs behind the list rows, index for index with mAdapter, so a click position is also an
     * index here.
     */
    private final List<Uri> mItems = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The view spec is optional; the orientation is set only when one is given.
        ViewResourceSpec viewSpec = intent.getParcelableExtra(EXTRA_VIEW_SPEC);
        if (viewSpec != null) {
            setRequestedOrientation(viewSpec.getOrientation());
        }
        @SuppressWarnings("unchecked")
        List<MimeType> types = (List<MimeType>) intent.getSerializableExtra(EXTRA_MIME_TYPES);
        // EnumSet.copyOf throws on an empty plain collection, which is why an empty list takes the
        // same path as null. The defaults of min 0 and max 1 allow a single pick.
        mCollection = new SelectedUriCollection(types == null || types.isEmpty()
                ? EnumSet.allOf(MimeType.class) : EnumSet.copyOf(types),
                intent.getIntExtra(EXTRA_MIN_COUNT, 0), intent.getIntExtra(EXTRA_MAX_COUNT, 1));
        // The resume list comes first so that saved state, applied next, overrides it after
        // recreation.
        mCollection.prepareSelectionRecordsFrom(intent.<Uri>getParcelableArrayListExtra(EXTRA_RESUME_LIST));
        mCollection.onCreate(savedInstanceState);
        // The view is built last because its listeners and its loader read mCollection.
        onCreateSelectionView(viewSpec);
    }

    /** Builds the plain list screen; a subclass with its own layout overrides it. */
    protected void onCreateSelectionView(ViewResourceSpec viewSpec) {
        setContentView(R.layout.libs_activity_photo_selection);
        mListView = findViewById(R.id.list);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        mListView.setAdapter(mAdapter);
        // In multiple-choice mode the list ticks a row by itself on click; the handler below then
        // sets the tick from the collection.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Uri uri = mItems.get(position);
                // A tap on a picked row removes it; a tap on another row adds it only when the
                // maximum is not yet reached. Example: with max 1 and one URI picked, tapping a
                // second row adds nothing.
                if (mCollection.isSelected(uri)) {
                    mCollection.remove(uri);
                } else if (!mCollection.isCountOver()) {
                    mCollection.add(uri);
                }
                // Syncs the tick with the collection, which undoes the list's own tick when an add
                // was refused.
                mListView.setItemChecked(position, mCollection.isSelected(uri));
            }
        });
        Button done = findViewById(R.id.btn_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside the count range, the button does nothing.
                if (mCollection.isCountInRange()) {
                    // The plain list always reports the "All" directory, an offset of 0 and select
                    // mode 0.
                    setResultAndFinish(Album.ALBUM_ID_ALL, mListView.getFirstVisiblePosition(), 0, 0);
                }
            }
        });
        mPhotoCollection.onCreate(this, this, mCollection.getMimeTypeSet());
        // Loads the "All" album without a capture row, so the list can hold every pickable item.
        mPhotoCollection.load(new Album(Album.ALBUM_ID_ALL, -1, null), false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mCollection.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Destroys the loader and detaches the callbacks before the activity is torn down.
        mPhotoCollection.onDestroy();
        super.onDestroy();
    }

    public SelectedUriCollection getCollection() {
        return mCollection;
    }

    /** Returns the picked URIs with the state the next opening resumes from. */
    public void setResultAndFinish(String directory, int firstVisiblePosition, int firstVisiblePositionOffset, int selectMode) {
        Intent result = new Intent();
        // asList already returns a copy; wrapping it gives putParcelableArrayListExtra the
        // ArrayList type it needs.
        result.putParcelableArrayListExtra(EXTRA_RESULT_SELECTION, new ArrayList<>(mCollection.asList()));
        result.putExtra(EXTRA_RESULT_DIRECTORY, directory);
        result.putExtra(EXTRA_RESULT_FIRST_VISIBLE_POSITION, firstVisiblePosition);
        result.putExtra(EXTRA_RESULT_FIRST_VISIBLE_POSITION_OFSET, firstVisiblePositionOffset);
        result.putExtra(EXTRA_RESULT_IMAGE_SELECT_MODE, selectMode);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public void onLoad(Cursor cursor) {
        // Nothing is done for a missing or closed cursor, or when the plain list was never built.
        if (cursor == null || cursor.isClosed() || mAdapter == null) {
            return;
        }
        mItems.clear();
        mAdapter.clear();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            Item item = Item.valueOf(cursor);
            // Skips rows that Item reports with no path or with a negative id.
            if (item.getPath() == null || item.getId() < 0) {
                continue;
            }
            // Picks are held as file URIs built from the path, so a resumed or saved URI is ticked
            // only if it is the same file URI.
            Uri uri = Uri.fromFile(new File(item.getPath()));
            mItems.add(uri);
            mAdapter.add(new File(item.getPath()).getName());
        }
        // Restores the ticks after a rebuild; index i matches the adapter row because both lists
        // were filled in the same loop.
        for (int i = 0; i < mItems.size(); i++) {
            mListView.setItemChecked(i, mCollection.isSelected(mItems.get(i)));
        }
    }

    @Override
    public void onReset() {
        // Both lists are cleared together, so click positions never point at stale URIs.
        if (mAdapter != null) {
            mAdapter.clear();
        }
        mItems.clear();
    }
}
