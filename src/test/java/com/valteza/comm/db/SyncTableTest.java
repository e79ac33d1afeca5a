/*
 * Exercises SyncTable.sync between two in-memory tables that the SyncData callbacks read and
 * write, so every add, modify and delete that SyncTable asks for lands in a Table whose change
 * counter the tests can inspect. The adapter gives SyncTable each row's id and uses updateDate as
 * both the update and the create date. Each test seeds rows, calls sync() and checks both sides'
 * texts in id order. A second sync that makes zero changes shows the first one left both sides
 * agreeing. Refuse flags make one side fail adds or deletes, so a test can show that the failed
 * step is tried again on the next sync.
 */
package com.valteza.comm.db;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SyncTableTest {

    /**
     * A row used on both sides; id is set only by Table.add, and updateDate is the millisecond
     * time that the adapter reports as both dates.
     */
    static class Row {
        long id;
        String text;
        long updateDate;

        Row(String text, long updateDate) {
            this.text = text;
            this.updateDate = updateDate;
        }
    }

    /** one in-memory table; a copy keeps the date of the row it copies */
    static class Table {
        /**
         * A TreeMap keeps rows in id order, and ids only grow, so texts() lists rows in the order
         * they were added, which the string assertions rely on.
         */
        final Map<Long, Row> rows = new TreeMap<Long, Row>();
        long nextId = 1;
        /**
         * Counts writes, including a delete of an absent id that passed the refuse check; sync()
         * resets it so a test can prove that a sync did nothing.
         */
        int changes;
        boolean refuseAdds;
        boolean refuseDeletes;

        /**
         * Returns the new id, or -1 when refusing, which leaves nextId unchanged; for example,
         * adding to an empty table returns 1 and then 2.
         */
        long add(Row row) {
            if (refuseAdds) {
                return -1;
            }
            changes++;
            Row copy = new Row(row.text, row.updateDate);
            copy.id = nextId++;
            rows.put(copy.id, copy);
            return copy.id;
        }

        boolean modify(long id, Row row) {
            changes++;
            // Throws NullPointerException for an absent id, so SyncTable must pass an id that
            // exists on that side.
            rows.get(id).text = row.text;
            rows.get(id).updateDate = row.updateDate;
            return true;
        }

        boolean delete(long id) {
            if (refuseDeletes) {
                return false;
            }
            changes++;
            // Returns false for an absent id even though changes was already counted.
            return rows.remove(id) != null;
        }

        /**
         * Edits the text and stamps the current time after SimpleDBTest.tick(), so a test can make
         * one side's row newer than its copy on the other side.
         */
        void change(long id, String text) {
            SimpleDBTest.tick();
            rows.get(id).text = text;
            rows.get(id).updateDate = System.currentTimeMillis();
        }

        String texts() {
            StringBuilder sb = new StringBuilder();
            for (Row row : rows.values()) {
                // Commas go only between texts, so an empty table gives an empty string.
                sb.append(sb.length() > 0 ? "," : "").append(row.text);
            }
            return sb.toString();
        }
    }

    final Table local = new Table();
    final Table remote = new Table();

    /**
     * Each callback reads or writes local or remote directly; the table name and associated id are
     * the same for all tests.
     */
    final SyncTable.SyncData<Row, Row> data = new SyncTable.SyncData<Row, Row>() {
        public String getTableName() { return "note"; }
        public long getAssociatedId() { return 7; }
        public Iterator<Row> getLocalDatas() { return local.rows.values().iterator(); }
        public Row getLocalData(long id) { return local.rows.get(id); }
        public Iterator<Row> getRemoteDatas() { return remote.rows.values().iterator(); }
        public Row getRemoteData(long id) { return remote.rows.get(id); }
        public long addData2Local(Row row) { return local.add(row); }
        public boolean modifyLocalData(long id, Row row) { return local.modify(id, row); }
        public boolean deleteLocalData(long id) { return local.delete(id); }
        public long addData2Remote(Row row) { return remote.add(row); }
        public boolean modifyRemoteData(long id, Row row) { return remote.modify(id, row); }
        public boolean deleteRemoteData(long id) { return remote.delete(id); }
    };

    final SyncTable.DataAdapter<Row> adapter = new SyncTable.DataAdapter<Row>() {
        public long getId(Row row) { return row.id; }
        public long getUpdateDate(Row row) { return row.updateDate; }
        public long getCreateDate(Row row) { return row.updateDate; }
    };

    final SyncTable<Row, Row> syncTable = new SyncTable<Row, Row>(RuntimeEnvironment.getApplication(), Row.class);

    /**
     * Clears both counters first, so afterwards they count only this sync's writes; one adapter
     * serves both local and remote rows.
     */
    void sync() {
        local.changes = 0;
        remote.changes = 0;
        syncTable.sync(data, adapter, adapter);
    }

    @Test
    public void syncsBothWaysAsTheDatesSay() {
        local.add(new Row("l1", System.currentTimeMillis()));
        local.add(new Row("l2", System.currentTimeMillis()));
        remote.add(new Row("r1", System.currentTimeMillis()));
        remote.add(new Row("r2", System.currentTimeMillis()));
        // Each side's two rows are copied to the other side under ids 3 and 4, so each side lists
        // its own rows first.
        sync();
        assertEquals("l1,l2,r1,r2", local.texts());
        assertEquals("r1,r2,l1,l2", remote.texts());
        sync();
        // A second sync with no edits in between must write nothing on either side.
        assertEquals(0, local.changes + remote.changes);

        // local ids 3, 4 are r1, r2; remote ids 3, 4 are l1, l2
        local.change(1, "l1 changed");
        remote.change(2, "r2 changed");
        // Removing straight from the maps skips the counters and refuse flags, as an outside
        // delete would: l2 goes locally and r1 remotely, and sync is expected to delete their
        // copies and carry both edits across.
        local.rows.remove(2L);
        remote.rows.remove(1L);
        sync();
        assertEquals("l1 changed,r2 changed", local.texts());
        assertEquals("r2 changed,l1 changed", remote.texts());
        sync();
        assertEquals(0, local.changes + remote.changes);
    }

    @Test
    public void aRowTheOtherSideRefusedIsSentAgain() {
        local.add(new Row("l1", System.currentTimeMillis()));
        remote.refuseAdds = true;
        // The remote add returns -1, so l1 stays only local; once adds are allowed, the next sync
        // is expected to send it again without duplicating it locally.
        sync();
        assertEquals("", remote.texts());
        assertEquals("l1", local.texts());
        remote.refuseAdds = false;
        sync();
        assertEquals("l1", remote.texts());
        assertEquals("l1", local.texts());
    }

    @Test
    public void aLocalDeleteTheRemoteRefusedIsSentAgain() {
        local.add(new Row("l1", System.currentTimeMillis()));
        sync();
        // Clearing the map deletes l1 locally outside Table's methods; with remote deletes
        // refused, l1 must stay remote and must not be copied back to local.
        local.rows.clear();
        remote.refuseDeletes = true;
        sync();
        assertEquals("", local.texts());
        assertEquals("l1", remote.texts());
        remote.refuseDeletes = false;
        sync();
        assertEquals("", remote.texts());
    }
}
