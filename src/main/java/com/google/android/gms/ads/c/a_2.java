/*
 * Holds seven int constants, s1 to s7, in a nested class, with consecutive values from 2131558557
 * to 2131558563.
 */
package com.google.android.gms.ads.c;

public final class a_2 {

    public static final class a_3 {
        public static final int s1 = 2131558557;
        public static final int s2 = 2131558558;
        public static final int s3 = 2131558559;
        public static final int s4 = 2131558560;
        public static final int s5 = 2131558561;
        public static final int s6 = 2131558562;
        public static final int s7 = 2131558563;

    }
}
