/*
 * Reads a BinderStateParcel field by field, matching ids 1 and 2 as written by
 * BinderStateParcel.writeToParcel.
 */
package app.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class BinderStateParcelCreator implements Parcelable.Creator<BinderStateParcel> {
    @Override
    public final BinderStateParcel createFromParcel(Parcel parcel) {
        // The returned value marks where this object's data ends. Reading stops there, and
        // ensureAtEnd checks the final position.
        int start = ParcelReader.validateHeader(parcel);
        IBinder binder = null;
        boolean enabled = false;
        while (parcel.dataPosition() < start) {
            int field = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(field)) {
                case 1:
                    enabled = ParcelReader.readBoolean(parcel, field);
                    break;
                case 2:
                    binder = ParcelReader.readBinder(parcel, field);
                    break;
                // Any other id is skipped, so extra fields do not break parsing. A missing field
                // leaves false or null, and a repeated id keeps the last value.
                default:
                    ParcelReader.skipField(parcel, field);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, start);
        return new BinderStateParcel(enabled, binder);
    }

    @Override
    public final BinderStateParcel[] newArray(int size) {
        return new BinderStateParcel[size];
    }
}
