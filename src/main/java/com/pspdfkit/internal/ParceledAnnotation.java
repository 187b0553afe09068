package com.pspdfkit.internal;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;

import io.reactivex.Maybe;

/**
 * An annotation handed across a saved state: its page and object number, found again in its document.
 */
public final class ParceledAnnotation implements Parcelable {

    private final int pageIndex;
    private final int objectNumber;

    public ParceledAnnotation(@NonNull Annotation annotation) {
        this(annotation.getPageIndex(), annotation.getNativeObjectId());
    }

    private ParceledAnnotation(int pageIndex, int objectNumber) {
        this.pageIndex = pageIndex;
        this.objectNumber = objectNumber;
    }

    /** The annotation in the document, or empty when the document no longer holds it. */
    @NonNull
    public Maybe<Annotation> getAnnotation(@NonNull NativeFormDocument document) {
        return Maybe.fromCallable(() -> document.getAnnotationProvider().getAnnotation(pageIndex, objectNumber));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(pageIndex);
        dest.writeInt(objectNumber);
    }

    public static final Creator<ParceledAnnotation> CREATOR = new Creator<ParceledAnnotation>() {
        @Override
        public ParceledAnnotation createFromParcel(Parcel source) {
            return new ParceledAnnotation(source.readInt(), source.readInt());
        }

        @Override
        public ParceledAnnotation[] newArray(int size) {
            return new ParceledAnnotation[size];
        }
    };
}
