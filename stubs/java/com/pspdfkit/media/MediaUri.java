// Stand-in for the PDF kit's media URI (its media playback model, not rebuilt): keeps the URI; plays from the start without autoplay.
package com.pspdfkit.media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class MediaUri implements Parcelable {

    public static final Creator<MediaUri> CREATOR = new Creator<MediaUri>() {
        @Override
        public MediaUri createFromParcel(Parcel in) {
            return new MediaUri(Uri.parse(in.readString()));
        }

        @Override
        public MediaUri[] newArray(int size) {
            return new MediaUri[size];
        }
    };

    @NonNull private final Uri uri;

    public MediaUri(@NonNull Uri uri) {
        this.uri = uri;
    }

    @NonNull
    public Uri getUri() {
        return uri;
    }

    @NonNull
    public MediaPlayback.PlaybackInfo getPlaybackInfo() {
        return new MediaPlayback.PlaybackInfo(false, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri.toString());
    }
}
