/*
 * One application entry, a control code paired with a URL, that can pass through a Parcel.
 * writeToParcel writes the URL then the code, and CREATOR reads them back in that same order.
 */
package dvb.ait;

import android.os.Parcel;
import android.os.Parcelable;

import u0.a0_2;

import x0.a_2;

public final class AitEntry implements a0_2.b_2 {

    public static final Parcelable.Creator<AitEntry> CREATOR = new Parcelable.Creator<AitEntry>() {
        @Override
        public AitEntry createFromParcel(Parcel parcel) {
            String url = (String) a_2.e(parcel.readString());
            int controlCode = parcel.readInt();
            return new AitEntry(controlCode, url);
        }

        @Override
        public AitEntry[] newArray(int size) {
            return new AitEntry[size];
        }
    };

    public final int controlCode;

    public final String url;

    public AitEntry(int controlCode, String url) {
        this.controlCode = controlCode;
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Ait(controlCode=" + controlCode + ",url=" + url + ")";
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order must stay in step with createFromParcel, which reads the string first and then
        // the int.
        parcel.writeString(url);
        parcel.writeInt(controlCode);
    }
}
