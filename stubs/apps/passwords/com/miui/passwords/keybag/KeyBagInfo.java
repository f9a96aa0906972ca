/* Stand-in for the key bag's key-info parcelable as the Passwords app reads it. */
package com.miui.passwords.keybag;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyBagInfo implements Parcelable {
    public static final Creator<KeyBagInfo> CREATOR = new Creator<>() {
        @Override
        public KeyBagInfo createFromParcel(Parcel source) {
            return new KeyBagInfo(source.readLong());
        }

        @Override
        public KeyBagInfo[] newArray(int size) {
            return new KeyBagInfo[size];
        }
    };
    final long version;

    KeyBagInfo(long version) {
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

    @Override
    public String toString() {
        return "KeyBagInfo{version=".concat(Long.toString(version)).concat("}");
    }
}
