/*
 * Saves photo and video edit entries through the shared MediaEditEntryDbAdapter, reads back the
 * photo list and the counts, updates one entry and then deletes it. getInstance hands out one
 * database that other tests may also fill. So counts are compared with those taken before the
 * test, and lists are filtered to this test's entries by uuid.
 */
package com.jalnevo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Rect;

import com.calnotor.filter.ImageFilter;
import com.calnotor.model.Projection;
import com.calnotor.model.Trimming;
import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.entity.MediaEditEntryData;
import com.jalnevo.entity.MediaType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The edit history: the photo editor saves its edits, the Edited tab lists and counts them, deletes drop them. */
@RunWith(RobolectricTestRunner.class)
public class MediaEditEntryDbAdapterTest {

    /**
     * Keeps each entry of all whose uuid matches one of the given entries, in all's order, so the
     * database's ordering survives the filter.
     */
    private static List<MediaEditEntry> mine(List<MediaEditEntry> all, MediaEditEntry... entries) {
        List<MediaEditEntry> found = new ArrayList<>();
        for (MediaEditEntry e : all) {
            for (MediaEditEntry m : entries) {
                if (m.uuid.equals(e.uuid)) found.add(e);
            }
        }
        return found;
    }

    @Test
    public void savedEditsAreListedNewestFirstThenUpdatedCountedAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaEditEntryDbAdapter db = MediaEditEntryDbAdapter.getInstance(context);
        // Taken before anything is saved, so the counts below are checked as increments.
        MediaEditEntryDbAdapter.MediaEditEntryCounts before = db.queryCount(MediaType.Photo);

        // as EditMainActivity2.saveEditInfoImpl fills it
        MediaEditEntry older = new MediaEditEntry();
        older.mediaType = MediaType.Photo;
        older.createdAt = new Date(1000);
        older.origFilePath = "/data/edit_orig/older.jpg";
        db.save(older);
        MediaEditEntry edit = new MediaEditEntry();
        edit.mediaType = MediaType.Photo;
        edit.createdAt = new Date(5000);
        edit.updatedAt = new Date(6000);
        MediaEditEntryData data = new MediaEditEntryData();
        data.filterType = ImageFilter.FilterType.GEMINI;
        data.projectionType = Projection.ProjectionType.LITTLE_PLANET;
        data.initYaw = 45.5f;
        data.trimmingType = Trimming.TrimmingType.SQUARE;
        data.trimmingRect = new Rect(0, 0, 960, 960);
        edit.editData = data;
        edit.origFilePath = "/data/edit_orig/edit.jpg";
        edit.thumbFilePath = "/data/edit_thumb/edit.jpg";
        db.save(edit);
        MediaEditEntry video = new MediaEditEntry();
        video.mediaType = MediaType.Video;
        // The video entry is saved so the photo query can be seen to leave it out.
        db.save(video);

        // the Edited tab's photo list: newest first, with the edit settings read back
        List<MediaEditEntry> photos = mine(db.query(MediaType.Photo), older, edit, video);
        // older and edit match; video is excluded because its media type differs.
        assertEquals(2, photos.size());
        MediaEditEntry read = photos.get(0);
        // edit, created at 5000, comes before older, created at 1000.
        assertEquals(edit.uuid, read.uuid);
        assertEquals(ImageFilter.FilterType.GEMINI, read.editData.filterType);
        assertEquals(Projection.ProjectionType.LITTLE_PLANET, read.editData.projectionType);
        assertEquals(45.5f, read.editData.initYaw, 0);
        assertEquals(Trimming.TrimmingType.SQUARE, read.editData.trimmingType);
        assertEquals(new Rect(0, 0, 960, 960), read.editData.trimmingRect);
        assertEquals("/data/edit_thumb/edit.jpg", read.thumbFilePath);
        assertEquals(6000, read.updatedAt.getTime());

        // sharing saves the same entry again: the row is rewritten in place, cleared paths go
        edit.exportedFilePath = "/sdcard/DCIM/exported.jpg";
        edit.thumbFilePath = null;
        db.save(edit);
        MediaEditEntry updated = db.select(edit.uuid);
        // The same row id shows the save updated the existing row rather than adding a new one.
        assertEquals(read.id, updated.id);
        assertEquals("/sdcard/DCIM/exported.jpg", updated.exportedFilePath);
        assertNull(updated.thumbFilePath);

        // the tab counts: all, edited (not exported), exported
        MediaEditEntryDbAdapter.MediaEditEntryCounts counts = db.queryCount(MediaType.Photo);
        // All rises by 2 for older and edit. Edited rises by 1 for older, which has no exported
        // path. Exported rises by 1 for edit.
        assertEquals(before.allCount + 2, counts.allCount);
        assertEquals(before.editedCount + 1, counts.editedCount);
        assertEquals(before.exportedCount + 1, counts.exportedCount);

        db.delete(edit.uuid);
        assertNull(db.select(edit.uuid));
        // Of this test's photo entries, only older is left.
        assertEquals(1, mine(db.query(MediaType.Photo), older, edit).size());
        try {
            // Deleting a uuid that has no stored row throws IOException.
            db.delete(edit.uuid);
            fail("an edit no longer stored cannot be deleted");
        } catch (IOException expected) {
        }
    }
}
