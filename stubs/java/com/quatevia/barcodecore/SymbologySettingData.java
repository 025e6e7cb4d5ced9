/*
 * Stand-in for the symbology setting parcel of the barcode engine SDK (com.quatevia.barcodecore), which no
 * registry serves: one symbology's name and enabled state, as IBarcodeService lists them.
 */
package com.quatevia.barcodecore;

import android.os.Parcel;
import android.os.Parcelable;

public class SymbologySettingData implements Parcelable {
    public final String name;
    public final int enabled;

    public SymbologySettingData(String name, int enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(enabled);
    }

    public static final Creator<SymbologySettingData> CREATOR = new Creator<SymbologySettingData>() {
        @Override
        public SymbologySettingData createFromParcel(Parcel in) {
            return new SymbologySettingData(in.readString(), in.readInt());
        }

        @Override
        public SymbologySettingData[] newArray(int size) {
            return new SymbologySettingData[size];
        }
    };
}
