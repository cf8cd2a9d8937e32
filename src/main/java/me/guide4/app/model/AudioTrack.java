/*
 * Holds one audio track and the point of interest it belongs to, so Android can pass it between
 * components as a Parcelable.
 */
package me.guide4.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioTrack implements Parcelable {

    public String trackId;
    public String title;
    public String poiId;
    public String poiName;
    public String filePath;
    public int    duration;
    public String trackImage;

    public AudioTrack() {
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in the order trackId, title, duration, filePath, poiId, poiName,
     * trackImage. The Parcel constructor reads them back in exactly this order, so any new field
     * must go in the same place in both methods.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trackId);
        dest.writeString(title);
        dest.writeInt(duration);
        dest.writeString(filePath);
        dest.writeString(poiId);
        dest.writeString(poiName);
        dest.writeString(trackImage);

    }

    private AudioTrack(Parcel in) {
        trackId = in.readString();
        title = in.readString();
        duration = in.readInt();
        filePath = in.readString();
        poiId = in.readString();
        poiName = in.readString();
        trackImage = in.readString();
    }


    /**
     * Android uses CREATOR to rebuild tracks from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<AudioTrack> CREATOR = new Parcelable.Creator<AudioTrack>() {

        public AudioTrack createFromParcel(Parcel in) {
            return new AudioTrack(in);
        }

        public AudioTrack[] newArray(int size) {
            return new AudioTrack[size];
        }

    };

}
