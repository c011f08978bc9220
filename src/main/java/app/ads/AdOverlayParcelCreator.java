/*
 * Rebuilds an AdOverlayParcel from data written by its writeToParcel, reading tagged fields one at
 * a time until the object's data ends.
 */
package app.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class AdOverlayParcelCreator implements Parcelable.Creator<AdOverlayParcel> {
    @Override
    public final AdOverlayParcel createFromParcel(Parcel parcel) {
        // The returned value is where this object's data ends, not where it starts. The loop stops
        // there, and ensureAtEnd checks the position afterwards.
        int start = ParcelReader.validateHeader(parcel);
        boolean enabled = false;
        IBinder bridge = null;
        IBinder binder = null;
        while (parcel.dataPosition() < start) {
            int field = ParcelReader.readHeader(parcel);
            int id = ParcelReader.getFieldId(field);
            if (id == 1) {
                enabled = ParcelReader.readBoolean(parcel, field);
            } else if (id == 2) {
                bridge = ParcelReader.readBinder(parcel, field);
            } else if (id != 3) {
                ParcelReader.skipField(parcel, field);
            } else {
                binder = ParcelReader.readBinder(parcel, field);
            }
        }
        ParcelReader.ensureAtEnd(parcel, start);
        return new AdOverlayParcel(enabled, bridge, binder);
    }

    @Override
    public final AdOverlayParcel[] newArray(int size) {
        return new AdOverlayParcel[size];
    }
}
