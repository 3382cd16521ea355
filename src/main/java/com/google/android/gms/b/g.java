/*
 * Rebuilds f objects from a Parcel for the Android Parcelable mechanism and allocates typed f
 * arrays. createFromParcel reads headed fields until the end offset returned by the first helper
 * call, stores each value by its field id, and passes all eight values to the f constructor.
 */
package com.google.android.gms.b;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.b.gt;

public final class g implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        // Returns an f array rather than a plain Object array, so callers can cast it to f[]; all
        // slots start null.
        return new f[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = com.google.android.gms.common.internal.a.b.b(parcel);
        // flag starts true, so a parcel without field 8 yields true, while every other value stays
        // null when its field is missing.
        boolean flag = true;
        com.google.android.gms.d.a_2[] nestedArray = null;
        byte[][] byteArrays = null;
        int[] secondInts = null;
        String[] strings = null;
        int[] firstInts = null;
        byte[] bytes = null;
        gt nestedParcelable = null;
        while (parcel.dataPosition() < end) {
            int header = com.google.android.gms.common.internal.a.b.a(parcel);
            // the field id in the header selects which value follows
            switch (com.google.android.gms.common.internal.a.b.a(header)) {
                // If the same field id appears twice, the later value replaces the earlier one.
                case 2:
                    nestedParcelable = com.google.android.gms.common.internal.a.b.a(parcel, header, gt.CREATOR);
                    break;
                case 3:
                    bytes = com.google.android.gms.common.internal.a.b.n(parcel, header);
                    break;
                case 4:
                    // Fields 4 and 6 use the same int array reader but fill separate variables, so
                    // their order in the parcel does not matter.
                    firstInts = com.google.android.gms.common.internal.a.b.p(parcel, header);
                    break;
                case 5:
                    strings = com.google.android.gms.common.internal.a.b.q(parcel, header);
                    break;
                case 6:
                    secondInts = com.google.android.gms.common.internal.a.b.p(parcel, header);
                    break;
                case 7:
                    byteArrays = com.google.android.gms.common.internal.a.b.o(parcel, header);
                    break;
                case 8:
                    flag = com.google.android.gms.common.internal.a.b.c(parcel, header);
                    break;
                case 9:
                    nestedArray = com.google.android.gms.common.internal.a.b.b(parcel, header, com.google.android.gms.d.a_2.CREATOR);
                    break;
                default:
                    com.google.android.gms.common.internal.a.b.b(parcel, header);
                    break;
            }
        }
        com.google.android.gms.common.internal.a.b.t(parcel, end);
        return new f(nestedParcelable, bytes, firstInts, strings, secondInts, byteArrays, flag, nestedArray);
    }
}
