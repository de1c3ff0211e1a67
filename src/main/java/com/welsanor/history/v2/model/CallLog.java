package com.welsanor.history.v2.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.welsanor.frsiplibrary.profile.Profile;

import java.util.Objects;

/**
 * One row of the call history (table call_logs of CallDatabase). id is the call's SIP Call-ID;
 * owner is the account the call was made with (getAccountId), so each account sees only its own
 * calls. type is "Incoming", "Outgoing" or "Missed"; time is the call's start in milliseconds
 * since the epoch; duration is in seconds; name and number are the other party's. Equal by value,
 * so an unchanged list is not shown twice.
 */
@Entity(tableName = "call_logs")
public class CallLog {
    @PrimaryKey
    @NonNull
    private final String id;
    @NonNull
    private final String owner;
    @NonNull
    private final String type;
    private final long time;
    private final int duration;
    @NonNull
    private final String name;
    @NonNull
    private final String number;
    private final boolean video;

    public CallLog(@NonNull String id, @NonNull String owner, @NonNull String type, long time, int duration,
                   @NonNull String name, @NonNull String number, boolean video) {
        this.id = id;
        this.owner = owner;
        this.type = type;
        this.time = time;
        this.duration = duration;
        this.name = name;
        this.number = number;
        this.video = video;
    }

    /** The owner of the signed-in account's rows: its user address (user@server). */
    public static String getAccountId(Context context) {
        return Profile.getUserAddress(context);
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getOwner() {
        return owner;
    }

    @NonNull
    public String getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public int getDuration() {
        return duration;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getNumber() {
        return number;
    }

    public boolean getVideo() {
        return video;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CallLog)) {
            return false;
        }
        CallLog other = (CallLog) o;
        return time == other.time && duration == other.duration && video == other.video
                && id.equals(other.id) && owner.equals(other.owner) && type.equals(other.type)
                && name.equals(other.name) && number.equals(other.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, owner, type, time, duration, name, number, video);
    }

    @Override
    public String toString() {
        return "CallLog(id=" + id + ", owner=" + owner + ", type=" + type + ", time=" + time + ", duration="
                + duration + ", name=" + name + ", number=" + number + ", video=" + video + ")";
    }
}
