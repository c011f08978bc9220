/*
 * Immutable parcelable that holds an enabled flag and two optional binders, one of them wrapped as
 * a BinderInterface. writeToParcel emits fields 1, 2 and 3 between a header that ParcelWriter
 * begins and finishes. AdOverlayParcelCreator reads the same ids back through the package-private
 * constructor, so the ids on both sides must stay in step.
 */
package app.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.ads.f30;
import com.google.android.gms.internal.ads.g30;

import adbinder.BinderInterface;
import adbinder.BinderInterfaceStub;

import parcel.ParcelWriter;
import parcel.ParcelableBase;

public final class AdOverlayParcel extends ParcelableBase {
    public static final Parcelable.Creator<AdOverlayParcel> CREATOR = new AdOverlayParcelCreator();
    private final boolean enabled;
    private final BinderInterface bridge;
    private final IBinder binder;

    AdOverlayParcel(boolean enabled, IBinder rawBridge, IBinder rawBinder) {
        this.enabled = enabled;
        // The bridge is wrapped once here and unwrapped with asBinder in writeToParcel, so a null
        // raw binder round-trips as null.
        this.bridge = rawBridge == null ? null : BinderInterfaceStub.asInterface(rawBridge);
        this.binder = rawBinder;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final BinderInterface getBridge() {
        return bridge;
    }

    public final g30 getBinderInterface() {
        IBinder binder = this.binder;
        if (binder == null) {
            return null;
        }
        // A null binder yields null; otherwise f30.b7 is called afresh on every call, with no
        // result cached.
        return f30.b7(binder);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.beginHeader(dest);
        ParcelWriter.writeBoolean(dest, 1, enabled);
        BinderInterface bridge = this.bridge;
        ParcelWriter.writeBinder(dest, 2, bridge == null ? null : bridge.asBinder(), false);
        ParcelWriter.writeBinder(dest, 3, binder, false);
        ParcelWriter.finishHeader(dest, start);
    }
}
