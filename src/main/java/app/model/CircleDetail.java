/*
 * Carries one day's editable values through a Parcel, and supports comparing and copying them. The
 * Parcel constructor reads the five fields in the order writeToParcel writes them, so any added
 * field needs both changed together. equals and hashCode use the same five fields, so equal
 * objects hash alike.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * The editable part of a T_CIRCLE row: circle 1-12 (0 for none), memo, time (-1 for none) and
 * alert code (0 none, 1 at the time, 2-7 before it).
 */
public class CircleDetail implements Parcelable, Cloneable {

    public int circle = 0;

    public String memo = "";

    public int hour = -1;

    public int minute = -1;

    public int alert = 0;

    public CircleDetail() {
    }

    /**
     * A memo written as null is read back as null, despite the "" default; equals and hashCode
     * tolerate that through Objects.
     */
    protected CircleDetail(Parcel in) {
        circle = in.readInt();
        memo = in.readString();
        hour = in.readInt();
        minute = in.readInt();
        alert = in.readInt();
    }

    public static final Creator<CircleDetail> CREATOR = new Creator<CircleDetail>() {
        @Override
        public CircleDetail createFromParcel(Parcel in) {
            return new CircleDetail(in);
        }

        @Override
        public CircleDetail[] newArray(int size) {
            return new CircleDetail[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(circle);
        dest.writeString(memo);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(alert);
    }

    @Override
    public CircleDetail clone() {
        try {
            // A field-by-field copy; memo points to the same String, which is immutable.
            return (CircleDetail) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CircleDetail)) return false;
        CircleDetail that = (CircleDetail) o;
        return circle == that.circle && hour == that.hour && minute == that.minute
                && alert == that.alert && Objects.equals(memo, that.memo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(circle, memo, hour, minute, alert);
    }
}
