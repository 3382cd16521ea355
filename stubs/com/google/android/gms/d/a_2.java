/*
 * Creator returns new empty instances and never reads from the parcel.
 */
package com.google.android.gms.d;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for a Play services parcelable in an array under its obfuscated name: it keeps no
 * fields; the reader skips its bytes.
 */
public class a_2
{
    public static final Parcelable.Creator<a_2> CREATOR = new Parcelable.Creator<a_2>()
    {
        @Override
        public a_2 createFromParcel(Parcel parcel)
        {
            return new a_2();
        }

        @Override
        public a_2[] newArray(int size)
        {
            return new a_2[size];
        }
    };
}
