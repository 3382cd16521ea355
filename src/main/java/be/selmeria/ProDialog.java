/*
 * Builds and shows an alert whose positive button sends a view intent for the store page of the
 * package name plus .pro, and whose negative button only dismisses.
 */
package be.selmeria;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.crashlytics.android.Crashlytics;

/**
 * Tells of the Pro version; its button opens the store page. Nothing is bought or unlocked here.
 */
public final class ProDialog
{
    /**
     * context is final so the anonymous click listener can use it.
     */
    public static void show(final Context context)
    {
        new AlertDialog.Builder(context)
                .setTitle(R.string.action_pro)
                .setMessage(R.string.pro_text)
                .setPositiveButton(R.string.appupd_free_btn_view, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName() + ".pro")));
                        }
                        catch (ActivityNotFoundException e)
                        {
                            // With no app to open a market link the failure is only logged; the
                            // user sees nothing happen.
                            Crashlytics.logException(e);
                        }
                    }
                })
                .setNegativeButton(R.string.appupd_free_btn_close, null)
                .create().show();
    }
}
