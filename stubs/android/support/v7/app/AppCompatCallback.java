package android.support.v7.app;

/**
 * Stand-in for the support library's delegate callback type; nothing calls it.
 */
public interface AppCompatCallback
{
}
