/*
 * Parcelable pair of an enabled flag and one optional binder. It is written as fields 1 and 2
 * inside a ParcelWriter header and read back by BinderStateParcelCreator.
 */
package app.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.ads.f30;
import com.google.android.gms.internal.ads.g30;

import parcel.ParcelWriter;
import parcel.ParcelableBase;

public final class BinderStateParcel extends ParcelableBase {
    public static final Parcelable.Creator<BinderStateParcel> CREATOR = new BinderStateParcelCreator();
    private final boolean enabled;
    private final IBinder binder;

    BinderStateParcel(boolean enabled, IBinder binder) {
        this.enabled = enabled;
        this.binder = binder;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public final g30 getBinderInterface() {
        IBinder binder = this.binder;
        if (binder == null) {
            return null;
        }
        // Returns null for a missing binder; otherwise calls f30.b7 anew on every call.
        return f30.b7(binder);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The offset returned by beginHeader must be passed to finishHeader after the last field
        // is written.
        int start = ParcelWriter.beginHeader(dest);
        ParcelWriter.writeBoolean(dest, 1, isEnabled());
        ParcelWriter.writeBinder(dest, 2, binder, false);
        ParcelWriter.finishHeader(dest, start);
    }
}
