/*
 * Stand-in for the decode result parcel of the barcode engine SDK (com.quatevia.barcodecore.Symbology), which
 * no registry serves: the decoded text, as IBarcodeService passes it across the service binder.
 */
package com.quatevia.barcodecore;

import android.os.Parcel;
import android.os.Parcelable;

public class Symbology implements Parcelable {
    private final String data;

    public Symbology(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(data);
    }

    public static final Creator<Symbology> CREATOR = new Creator<Symbology>() {
        @Override
        public Symbology createFromParcel(Parcel in) {
            return new Symbology(in.readString());
        }

        @Override
        public Symbology[] newArray(int size) {
            return new Symbology[size];
        }
    };
}
