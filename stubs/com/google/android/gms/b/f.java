/*
 * Holds the eight values given to its constructor, unchanged.
 */
package com.google.android.gms.b;

import com.google.android.gms.internal.b.gt;

/**
 * Stand-in for the Play services value that g reads from a parcel: it holds the read fields.
 */
public class f
{
    final gt nested;
    final byte[] bytes;
    final int[] firstInts;
    final String[] strings;
    final int[] secondInts;
    final byte[][] byteArrays;
    final boolean flag;
    final com.google.android.gms.d.a_2[] nestedArray;

    f(gt nested, byte[] bytes, int[] firstInts, String[] strings, int[] secondInts, byte[][] byteArrays, boolean flag, com.google.android.gms.d.a_2[] nestedArray)
    {
        this.nested = nested;
        this.bytes = bytes;
        this.firstInts = firstInts;
        this.strings = strings;
        this.secondInts = secondInts;
        this.byteArrays = byteArrays;
        this.flag = flag;
        this.nestedArray = nestedArray;
    }
}
