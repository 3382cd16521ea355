/*
 * Callers open an object with b, which checks it and returns its end, then read each header with a
 * and pass it to a field reader that moves past the field. They finish with t, which fails unless
 * reading stopped at that end.
 */
package com.google.android.gms.common.internal.a;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.function.Function;

/**
 * Stand-in for the Play services safe-parcel reader under its obfuscated name. A value is written
 * as a header int, its field id in the low 16 bits and its byte size in the high 16 bits (0xFFFF
 * there means the size follows as the next int), then its bytes; an object starts with the
 * header of field id 0x4F45 whose size spans all its fields.
 */
public final class b
{
    private static final int OBJECT_HEADER = 0x4F45;

    /** Reads the next header. */
    public static int a(Parcel parcel)
    {
        return parcel.readInt();
    }

    /** The field id of a header. */
    public static int a(int header)
    {
        return header & 0xFFFF;
    }

    private static int size(Parcel parcel, int header)
    {
        // For example, header 0x00080003 gives a size of 8.
        return (header & 0xFFFF0000) == 0xFFFF0000 ? parcel.readInt() : header >>> 16;
    }

    /** Reads an object header and returns the data position where the object ends. */
    public static int b(Parcel parcel)
    {
        int header = a(parcel);
        int size = size(parcel, header);
        int start = parcel.dataPosition();
        if (a(header) != OBJECT_HEADER || size < 0 || start + size > parcel.dataSize())
            throw new IllegalStateException("Bad object header " + Integer.toHexString(header));
        return start + size;
    }

    /** Skips a field. */
    public static void b(Parcel parcel, int header)
    {
        int size = size(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    /** Fails unless the object was read up to its end. */
    public static void t(Parcel parcel, int end)
    {
        if (parcel.dataPosition() != end)
            throw new IllegalStateException("Read to " + parcel.dataPosition() + ", object ends at " + end);
    }

    /** Reads a field's value with reader, or null for an empty field, and moves past the field. */
    private static <T> T read(Parcel parcel, int header, Function<Parcel, T> reader)
    {
        int size = size(parcel, header);
        if (size == 0) return null;
        int start = parcel.dataPosition();
        T value = reader.apply(parcel);
        parcel.setDataPosition(start + size);
        return value;
    }

    /** Reads a nested parcelable. */
    public static <T> T a(Parcel parcel, int header, Parcelable.Creator<T> creator)
    {
        return read(parcel, header, creator::createFromParcel);
    }

    /** Reads an array of parcelables. */
    public static <T> T[] b(Parcel parcel, int header, Parcelable.Creator<T> creator)
    {
        return read(parcel, header, in -> in.createTypedArray(creator));
    }

    public static byte[] n(Parcel parcel, int header)
    {
        return read(parcel, header, Parcel::createByteArray);
    }

    public static int[] p(Parcel parcel, int header)
    {
        return read(parcel, header, Parcel::createIntArray);
    }

    public static String[] q(Parcel parcel, int header)
    {
        return read(parcel, header, Parcel::createStringArray);
    }

    public static byte[][] o(Parcel parcel, int header)
    {
        return read(parcel, header, in -> {
            byte[][] value = new byte[in.readInt()][];
            for (int i = 0; i < value.length; i++)
                value[i] = in.createByteArray();
            return value;
        });
    }

    public static boolean c(Parcel parcel, int header)
    {
        if (size(parcel, header) != 4)
            throw new IllegalStateException("A boolean field takes 4 bytes");
        return parcel.readInt() != 0;
    }
}
