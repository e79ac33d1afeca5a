/*
 * Adds Parcelable support to the user value. writeToParcel writes the thirteen fields in a fixed
 * order, and CREATOR reads them back in that same order into a new instance through the checked
 * constructor.
 */
package com.valteza.gansu.db;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_User extends $AutoValue_User {
    AutoValue_User(long id, long userId, String sessionId, String userName, String passWord, boolean activate, String picUrl, String name, int studiedCourse, int studyingCourse, int totalCourses, long create_date, long update_date) {
        super(id, userId, sessionId, userName, passWord, activate, picUrl, name, studiedCourse, studyingCourse, totalCourses, create_date, update_date);
    }

    /**
     * The read order must match writeToParcel field for field; swapping any two reads would assign
     * values to the wrong fields.
     */
    public static final Parcelable.Creator<AutoValue_User> CREATOR = new Parcelable.Creator<AutoValue_User>() {
        public AutoValue_User createFromParcel(Parcel in) {
            return new AutoValue_User(in.readLong(), in.readLong(), in.readString(), in.readString(), in.readString(), in.readInt() == 1, in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readLong(), in.readLong());
        }

        public AutoValue_User[] newArray(int size) {
            return new AutoValue_User[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id());
        dest.writeLong(userId());
        dest.writeString(sessionId());
        dest.writeString(userName());
        dest.writeString(passWord());
        // The boolean is stored as 1 or 0 because it is restored with readInt() == 1.
        dest.writeInt(activate() ? 1 : 0);
        dest.writeString(picUrl());
        dest.writeString(name());
        dest.writeInt(studiedCourse());
        dest.writeInt(studyingCourse());
        dest.writeInt(totalCourses());
        dest.writeLong(create_date());
        dest.writeLong(update_date());
    }

    @Override
    public int describeContents() {
        // Returns 0 because the written fields hold no special contents such as file descriptors.
        return 0;
    }
}
