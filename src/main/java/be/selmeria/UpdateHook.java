/*
 * onUpdate has an empty body, so calling it changes nothing.
 */
package be.selmeria;

public class UpdateHook
{
    void onUpdate()
    {
    }
}
