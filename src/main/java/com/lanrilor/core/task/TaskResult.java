/*
 * Holds a task's outcome as a success flag, an integer code and an arbitrary data object, and can
 * be written to and rebuilt from a Parcel.
 */
package com.lanrilor.core.task;

import android.os.Parcel;
import android.os.Parcelable;

public final class TaskResult implements Parcelable {
    public static final Creator<TaskResult> CREATOR = new Creator<TaskResult>() {
        public TaskResult createFromParcel(Parcel in) {
            return new TaskResult(in);
        }

        public TaskResult[] newArray(int size) {
            return new TaskResult[size];
        }
    };
    private int code;
    private Object data;
    private boolean success;

    public TaskResult() {
    }

    /**
     * Reads success, code and data in the order writeToParcel writes them.
     */
    protected TaskResult(Parcel in) {
        boolean isSuccess = false;
        // Any value other than 1 reads as false, which matches the 1 or 0 that is written for
        // success.
        if (in.readInt() == 1) {
            isSuccess = true;
        }
        this.success = isSuccess;
        this.code = in.readInt();
        // This class's loader is used to find the data's Parcelable class, and data written as
        // null reads back as null.
        this.data = in.readParcelable(TaskResult.class.getClassLoader());
    }

    public TaskResult(boolean success, Object data, int code) {
        this.success = success;
        this.data = data;
        this.code = code;
    }

    public Object getData() {
        return this.data;
    }

    public int getCode() {
        return this.code;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public int describeContents() {
        return 0;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * The data and code setters return this so calls can be chained, while setSuccess returns
     * nothing.
     */
    public TaskResult setData(Object data) {
        this.data = data;
        return this;
    }

    public TaskResult setCode(int code) {
        this.code = code;
        return this;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.success ? 1 : 0);
        dest.writeInt(this.code);
        // The cast requires data to be null or Parcelable, and any other object throws
        // ClassCastException here.
        dest.writeParcelable((Parcelable) this.data, flags);
    }
}
