/*
 * Carries one meter channel between JSON, an Android Parcel and sorted lists. setChannelJSON reads
 * it from the API, the Parcel constructor and writeToParcel move it between components, and
 * compareTo orders channels by channel_id.
 */
package com.valrolia.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One measured channel of a meter. Channels sort by channel_id.
 */
public class Channel implements Comparable<Channel>, Parcelable {

    public Integer channel_id;
    public String description;
    public boolean main_connection;
    public boolean direction;

    public Channel() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, with each boolean as 1 or 0;
     * changing one order without the other misreads every later field.
     */
    protected Channel(Parcel in) {
        channel_id = in.readInt();
        description = in.readString();
        main_connection = in.readInt() == 1;
        direction = in.readInt() == 1;
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    public void setChannelJSON(JSONObject json) {
        channel_id = json.optInt("channel_id");
        description = json.optString("description");
        main_connection = json.optBoolean("main_connection");
        direction = json.optBoolean("direction");
    }

    @Override
    public int compareTo(Channel other) {
        // Unboxes channel_id, so both channels need an id set; after setChannelJSON a missing id
        // is 0, not null.
        return channel_id.compareTo(other.channel_id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(channel_id);
        dest.writeString(description);
        dest.writeInt(main_connection ? 1 : 0);
        dest.writeInt(direction ? 1 : 0);
    }
}
