/* Stand-in for the key bag's key-info parcelable: the installed MasterKey version. */
package com.miui.cloudservice.keybag;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyInfo implements Parcelable {
    public static final Creator<KeyInfo> CREATOR = new Creator<>() {
        @Override
        public KeyInfo createFromParcel(Parcel source) {
            return new KeyInfo(source.readLong());
        }

        @Override
        public KeyInfo[] newArray(int size) {
            return new KeyInfo[size];
        }
    };
    final long version;

    KeyInfo(long version) {
        this.version = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(version);
    }
}
