/*
 * Runs SimpleDB for a Note bean under Robolectric through one sequence: create, save, update, read
 * by id, count, paging in both orders, saving an existing row, deleting and a failed update, then
 * counting the change notifications. tick between writes gives each write a later date, which
 * fixes the date order the paging checks rely on.
 */
package com.valteza.comm.db;

import android.app.Application;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Looper;

import com.j256.ormlite.field.DatabaseField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SimpleDBTest {

    /**
     * Adds one stored column to what SimpleBean brings; the test reads _id and createDate from it.
     */
    public static class Note extends SimpleBean {
        @DatabaseField
        public String text;
    }

    static Note note(String text) {
        Note note = new Note();
        note.text = text;
        return note;
    }

    /** waits until the clock has moved on, so the next date written is later than the last */
    static void tick() {
        long now = System.currentTimeMillis();
        while (System.currentTimeMillis() == now) {
            Thread.yield();
        }
    }

    static String texts(List<Note> notes) {
        StringBuilder sb = new StringBuilder();
        for (Note note : notes) {
            sb.append(note.text).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void storesUpdatesPagesAndDeletesAndTellsObservers() {
        Application app = RuntimeEnvironment.getApplication();
        SimpleDB<Note> db = new SimpleDB<Note>(app, Note.class);
        final List<Uri> heard = new ArrayList<Uri>();
        // false means only notifications for exactly db.getUri() are heard.
        app.getContentResolver().registerContentObserver(db.getUri(), false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                heard.add(uri);
            }
        });

        Note a = note("a");
        int idA = db.createForDB(a);
        tick();
        Note b = note("b");
        db.createForDB(b);
        tick();
        assertTrue(db.saveForDB(note("c")));
        tick();
        a.text = "a2";
        assertTrue(db.updataForDB(a));
        assertEquals("a2", db.queryForDB(idA).text);
        assertEquals(3, db.count());

        // The newest update comes first: a was updated last, then c, then b, so page 1 of size 2
        // is "a2 c" and page 2 is "b", and true reverses the order to "b c a2".
        assertEquals("a2 c", texts(db.queryForDB(1, 2)));
        assertEquals("b", texts(db.queryForDB(2, 2)));
        assertEquals("b c a2", texts(db.queryForDB(1, 3, true)));

        tick();
        Note stored = db.queryForDB(b._id);
        Date created = stored.createDate;
        stored.text = "b2";
        assertTrue(db.saveForDB(stored));
        // Saving an existing row keeps its createDate and moves it to the front.
        assertEquals(created, db.queryForDB(b._id).createDate);
        assertEquals("b2 a2 c", texts(db.queryForDB(1, 3)));

        db.deleteForDB(Collections.singletonList(a));
        assertNull(db.queryForDB(idA));
        assertEquals(2, db.count());
        // Updating a deleted row reports false, and deleting it again is accepted.
        assertFalse(db.updataForDB(a));
        db.deleteForDB(Collections.singletonList(a));

        // Runs what the main looper has queued before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Six writes changed a row; the failed update and the repeated delete changed none.
        assertEquals(6, heard.size());
        assertEquals(db.getUri(), heard.get(0));
        db.close();
    }
}
