/*
 * Creator yields new empty objects without reading the parcel.
 */
package com.google.android.gms.internal.b;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for a nested Play services parcelable under its obfuscated name: it keeps no fields;
 * the reader skips its bytes.
 */
public class gt
{
    public static final Parcelable.Creator<gt> CREATOR = new Parcelable.Creator<gt>()
    {
        @Override
        public gt createFromParcel(Parcel parcel)
        {
            return new gt();
        }

        @Override
        public gt[] newArray(int size)
        {
            return new gt[size];
        }
    };
}
