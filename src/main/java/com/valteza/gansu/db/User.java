/*
 * Maps the User table to an immutable AutoValue_User and keeps the table's SQL in one place: the
 * schema, a cursor mapper, one-shot and live reads of the current user, clearing the active mark,
 * updates by _id, and ContentValues for writes. Whoever inserts a login must set activate and
 * update_date, because the current user is the active row with the largest update_date. Writes go
 * through the BriteDatabase so that live queries re-run.
 */
package com.valteza.gansu.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcelable;

import com.squareup.sqlbrite.BriteDatabase;

import rx.Observable;
import rx.functions.Func1;

/**
 * User实体: a row of table User. The current user is the row marked activate; logout clears the
 * mark.
 */
public abstract class User implements Parcelable {
    public static final String TABLE = "User";
    /**
     * activate holds 0 or 1; the defaults let an insert leave out picture, name, counts and dates,
     * and only _id is generated.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "userId INTEGER NOT NULL, "
            + "sessionId TEXT NOT NULL, "
            + "userName TEXT NOT NULL, "
            + "passWord TEXT NOT NULL, "
            + "activate INTEGER NOT NULL DEFAULT 0, "
            + "picUrl TEXT NOT NULL DEFAULT '', "
            + "name TEXT NOT NULL DEFAULT '', "
            + "totalStudiedCourse INTEGER NOT NULL DEFAULT 0, "
            + "totalStudyingCourse INTEGER NOT NULL DEFAULT 0, "
            + "totalCourses INTEGER NOT NULL DEFAULT 0, "
            + "create_date INTEGER NOT NULL DEFAULT 0, "
            + "update_date INTEGER NOT NULL DEFAULT 0)";
    // the last logged in, should an older login not have been logged out
    private static final String QUERY_CURRENT = "SELECT * FROM " + TABLE
            + " WHERE activate = 1 ORDER BY update_date DESC LIMIT 1";

    public abstract long id();

    /**
     * The server's user id, unlike id(), which is the local _id.
     */
    public abstract long userId();

    public abstract String sessionId();

    public abstract String userName();

    public abstract String passWord();

    public abstract boolean activate();

    public abstract String picUrl();

    public abstract String name();

    public abstract int studiedCourse();

    public abstract int studyingCourse();

    public abstract int totalCourses();

    public abstract long create_date();

    public abstract long update_date();

    /**
     * Reads columns by name, so getColumnIndexOrThrow throws IllegalArgumentException if one is
     * missing. The arguments follow the order of the abstract accessors, which is the order
     * AutoValue's generated constructor takes. Column totalStudyingCourse feeds studyingCourse().
     */
    static final Func1<Cursor, User> MAPPER = new Func1<Cursor, User>() {
        @Override
        public User call(Cursor c) {
            return new AutoValue_User(
                    c.getLong(c.getColumnIndexOrThrow("_id")),
                    c.getLong(c.getColumnIndexOrThrow("userId")),
                    c.getString(c.getColumnIndexOrThrow("sessionId")),
                    c.getString(c.getColumnIndexOrThrow("userName")),
                    c.getString(c.getColumnIndexOrThrow("passWord")),
                    c.getInt(c.getColumnIndexOrThrow("activate")) == 1,
                    c.getString(c.getColumnIndexOrThrow("picUrl")),
                    c.getString(c.getColumnIndexOrThrow("name")),
                    c.getInt(c.getColumnIndexOrThrow("totalStudiedCourse")),
                    c.getInt(c.getColumnIndexOrThrow("totalStudyingCourse")),
                    c.getInt(c.getColumnIndexOrThrow("totalCourses")),
                    c.getLong(c.getColumnIndexOrThrow("create_date")),
                    c.getLong(c.getColumnIndexOrThrow("update_date")));
        }
    };

    /**
     * null when nobody is logged in.
     */
    public static User getCurrentUser(BriteDatabase db) {
        // Runs synchronously on the calling thread.
        Cursor cursor = db.query(QUERY_CURRENT);
        try {
            // LIMIT 1 leaves at most one row; no active row gives null.
            return cursor.moveToFirst() ? MAPPER.call(cursor) : null;
        } finally {
            // Closes the cursor on every path, also when the mapper throws.
            cursor.close();
        }
    }

    /**
     * Emits the current user, null when nobody is logged in, and again on every change of the table.
     */
    public static Observable<User> createQueryCurrentUser(BriteDatabase db) {
        // mapToOneOrDefault emits the null default when the query finds no row, for example right
        // after logout.
        return db.createQuery(TABLE, QUERY_CURRENT).mapToOneOrDefault(MAPPER, null);
    }

    public static void logout(BriteDatabase db) {
        ContentValues values = new ContentValues();
        // Android binds the Boolean false as 0.
        values.put("activate", false);
        // Clears every active row, not only the latest; the text argument "1" matches the INTEGER
        // column through SQLite's type affinity.
        db.update(TABLE, values, "activate = ?", "1");
    }

    public static void updateUser(BriteDatabase db, ContentValues values, long id) {
        // Matches the local primary key; an unknown id changes no row.
        db.update(TABLE, values, "_id = ?", String.valueOf(id));
    }

    /**
     * Only builds the values; the keys must match CREATE_TABLE, so studyingCourse, for example, is
     * stored as totalStudyingCourse.
     */
    public static ContentValues createUser(long userId, String sessionId, String userName, String passWord,
                                           boolean activate, String picUrl, String name, int studiedCourse,
                                           int studyingCourse, int totalCourses, long createDate, long updateDate) {
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("sessionId", sessionId);
        values.put("userName", userName);
        values.put("passWord", passWord);
        values.put("activate", activate);
        values.put("picUrl", picUrl);
        values.put("name", name);
        values.put("totalStudiedCourse", studiedCourse);
        values.put("totalStudyingCourse", studyingCourse);
        values.put("totalCourses", totalCourses);
        values.put("create_date", createDate);
        values.put("update_date", updateDate);
        return values;
    }
}
