package com.google.android.gms.common.api;

/**
 * Stand-in for the Play services API client under its obfuscated name: only its two callback
 * types.
 */
public abstract class f
{
    /** Connection callbacks. */
    public interface a_2
    {
    }

    /** Connection failure listener. */
    public interface b
    {
    }
}
