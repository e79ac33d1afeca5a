/*
 * Checks when PullToRefreshStickyListHeadersListView reports itself ready to pull from the start
 * or the end. An empty list is ready at both ends. With 100 rows at the top, it is ready only at
 * the start. After the last row is selected, it is ready only at the end. Rows supplies headers in
 * groups of ten.
 */
package com.valteza.comm.test.view;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshStickyListHeadersListViewTest {

    /** A sticky-header adapter: rows in groups of ten, each group under its own header. */
    static class Rows extends ArrayAdapter<String> implements StickyListHeadersAdapter {
        Rows(Activity activity, List<String> rows) {
            // Each row is shown in the platform's one-line text layout.
            super(activity, android.R.layout.simple_list_item_1, rows);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // Builds a new header on every call without reusing convertView.
            return new TextView(getContext());
        }

        @Override
        public long getHeaderId(int position) {
            // Integer division groups the positions: 0–9 give 0, 10–19 give 1, and 99 gives 9, so
            // 100 rows carry ten headers.
            return position / 10;
        }
    }

    @Test
    public void readyAtTopAndAfterScrollingToTheEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshStickyListHeadersListView view = new PullToRefreshStickyListHeadersListView(activity);
        activity.setContentView(view);
        StickyListHeadersListView list = view.getRefreshableView();
        // With no adapter, nothing can scroll, so both ends count as reached.
        assertTrue(view.isReadyForPullStart());
        assertTrue(view.isReadyForPullEnd());

        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < 100; i++) {
            rows.add("第 " + i + " 行");
        }
        list.setAdapter(new Rows(activity, rows));
        // Idling lets the list lay out its rows before the flags are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isReadyForPullStart());
        // 100 rows overflow the view, so the end is out of sight.
        assertFalse(view.isReadyForPullEnd());

        // Selecting the last row scrolls the list to the bottom, which moves the first row out of
        // view.
        list.setSelection(rows.size() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.isReadyForPullStart());
        assertTrue(view.isReadyForPullEnd());
    }
}
