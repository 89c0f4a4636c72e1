package io.privobex.android.sdk.messaging;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.util.SimpleArrayMap;

import java.util.Date;

/**
 * A list of message data which has been aggregated with specific strategy.
 */
public final class AggregatedData implements Parcelable {
    /**
     * Map of <string, frequency> where "string" is the aggregated message and frequency is
     * how many time it occurs.
     */
    SimpleArrayMap<String, Integer> data = new SimpleArrayMap<>();

    /**
     * A mark of the date to discriminate this aggregation result.
     */
    long createdDate =  0;

    AggregatedData() {
    }

    /**
     * Get the aggregated result.
     *
     * @return The aggregated result.
     */
    public SimpleArrayMap<String, Integer> getData() {
        return data;
    }

    /**
     * Get the mark of this aggregation result.
     *
     * @return The mark of this aggregation result.
     */
    public long getCreatedDate() {
        return createdDate;
    }

    @Override
    public String toString() {
        return "AggregatedData: Data=" + data + ", CreatedDate=" + new Date(createdDate);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: createdDate, the entry count,
     * then that many key and count pairs. Changing one side without the other corrupts every later
     * read.
     */
    protected AggregatedData(Parcel in, ClassLoader loader) {
        this();

        // initialize createdDate
        createdDate = in.readLong();

        // initialize data
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            data.put(in.readString(), in.readInt());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // write createdDate
        dest.writeLong(createdDate);

        // write data entries
        int size = data.size();
        // The count goes first so the reader knows how many pairs follow. A zero count writes no
        // pairs, and the reader rebuilds an empty map.
        dest.writeInt(size);
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                dest.writeString(data.keyAt(i));
                dest.writeInt(data.valueAt(i));
            }
        }
    }

    /**
     * Parcelable requires this public static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<AggregatedData> CREATOR =
            ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<AggregatedData>() {
                @Override
                public AggregatedData createFromParcel(Parcel in, ClassLoader loader) {
                    return new AggregatedData(in, loader);
                }

                @Override
                public AggregatedData[] newArray(int size) {
                    return new AggregatedData[size];
                }
            });

    @Override
    public boolean equals(Object obj) {
        // Two results are equal only when both the mark and every key-count pair match.
        return obj == this || (obj instanceof AggregatedData
                && ((AggregatedData) obj).createdDate == createdDate
                && ((AggregatedData) obj).data.equals(data));
    }

    @Override
    public int hashCode() {
        return 31 * Long.valueOf(createdDate).hashCode() + data.hashCode();
    }
}
