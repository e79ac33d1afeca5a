/*
 * Exercises SimpleTreeListViewAdapter through its smallest subclass, which shows each node's name
 * in a new TextView, over a ListView built on the application. Items mark their id, parent id and
 * label fields with the tree annotations. rows lists the names of the adapter's current rows.
 * click performs an item click on the ListView, which the adapter's click listener turns into an
 * expand or a collapse. The tests cover two roots with children, data added after construction,
 * and the adapter's map of sync tasks.
 */
package com.valteza.gansu.utils;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valteza.comm.sync.SyncTaskInfo;
import com.zhy.tree.bean.Node;
import com.zhy.tree.bean.TreeNodeId;
import com.zhy.tree.bean.TreeNodeLabel;
import com.zhy.tree.bean.TreeNodePid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SimpleTreeListViewAdapterTest {

    static class Item {
        @TreeNodeId int id;
        @TreeNodePid int pid;
        @TreeNodeLabel String name;

        Item(int id, int pid, String name) {
            this.id = id;
            this.pid = pid;
            this.name = name;
        }
    }

    /** A caller's smallest adapter: one text row per node. */
    static class Adapter extends SimpleTreeListViewAdapter<Item> {
        Adapter(ListView tree, List<Item> items) throws IllegalAccessException {
            // The 0 is handed to the superclass as the default expand level.
            super(tree, tree.getContext(), items, 0);
        }

        @Override
        public View getConvertView(Node node, int position, View convertView, ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            view.setText(node.getName());
            return view;
        }
    }

    private final ListView tree = new ListView(RuntimeEnvironment.getApplication());

    private String rows() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < tree.getAdapter().getCount(); i++) {
            names.add(((TextView) tree.getAdapter().getView(i, null, tree)).getText().toString());
        }
        return names.toString();
    }

    private void click(int position) {
        // The view passed is a freshly made row; the list's click listener acts on the position.
        tree.performItemClick(tree.getAdapter().getView(position, null, tree), position, position);
    }

    @Test
    public void twoRootsExpandToTheirChildrenAndCollapse() throws Exception {
        Adapter adapter = new Adapter(tree, Arrays.asList(new Item(1, 0, "第一章"), new Item(2, 0, "第二章"),
                new Item(3, 1, "1.1"), new Item(4, 1, "1.2")));
        tree.setAdapter(adapter);
        // Only the roots show at first. After the first chapter opens, position 1 is the leaf 1.1,
        // so clicking it changes nothing. Clicking the first chapter again hides its children.
        assertEquals("[第一章, 第二章]", rows());
        click(0);
        assertEquals("[第一章, 1.1, 1.2, 第二章]", rows());
        click(1);
        assertEquals("[第一章, 1.1, 1.2, 第二章]", rows());
        click(0);
        assertEquals("[第一章, 第二章]", rows());

        // a row's task can be replaced or removed, not added where the caller put none
        adapter.setSyncTaskInfoSparseArray(new SparseArray<SyncTaskInfo>());
        // Key 1 is put with null first, so it exists. After the two puts, getSyncTaskInfo gives
        // the same object for 1 and null for 2.
        adapter.getAllSyncTaskInfo().put(1, null);
        SyncTaskInfo task = new SyncTaskInfo();
        adapter.putSyncTaskInfo(1, task);
        adapter.putSyncTaskInfo(2, new SyncTaskInfo());
        assertSame(task, adapter.getSyncTaskInfo(1));
        assertNull(adapter.getSyncTaskInfo(2));
        adapter.removeSyncTaskInfo(1);
        assertNull(adapter.getSyncTaskInfo(1));
    }

    @Test
    public void dataGivenLaterOpensTwoLevelsAndReopeningKeepsInnerExpansion() throws Exception {
        List<Item> items = new ArrayList<Item>();
        Adapter adapter = new Adapter(tree, items);
        tree.setAdapter(adapter);
        items.addAll(Arrays.asList(new Item(1, 0, "课程"), new Item(2, 1, "章"), new Item(3, 2, "节"),
                new Item(4, 3, "课件")));
        // The adapter was built on an empty list that is filled afterwards, so
        // notifyDataSetChanged must rebuild the nodes from that same list. Course, chapter and
        // section then show, and the courseware row stays hidden.
        adapter.notifyDataSetChanged();
        assertEquals("[课程, 章, 节]", rows());
        click(2);
        assertEquals("[课程, 章, 节, 课件]", rows());
        // Collapsing the root hides the three rows below it. The test then requires reopening it
        // to show all four again, so the section's expanded state must outlive the collapse.
        click(0);
        assertEquals("[课程]", rows());
        click(0);
        assertEquals("[课程, 章, 节, 课件]", rows());
    }
}
