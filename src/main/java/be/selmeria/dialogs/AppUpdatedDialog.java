/*
 * Decides at construction whether to announce an update or an ending promotion, builds the
 * matching AlertDialog, and records in Settings2 that the check ran. The constructor compares
 * Settings2.version with the built-in version and the clock with a fixed promotion time, picks a
 * PromoType, and saves settings only when a flag changed. show() displays the dialog only when
 * hasContent() holds, and the positive button opens ProDialog.
 */
package be.selmeria.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import be.selmeria.ProDialog;
import be.selmeria.R;
import be.selmeria.Settings2;

/** Shows a dialog in case the version update should be known by the user */
public class AppUpdatedDialog implements DialogInterface.OnClickListener {

    private final Context context;

    private String message;
    private final AlertDialog dialog;
    private final PromoType promo;

    public AppUpdatedDialog(Context context) {
        this.context = context;
        message = null;

        int oldVersion = Settings2.version;
        int newVersion = 18;
        // A stored version of zero or below counts as a fresh install, which rules out both
        // messages.
        boolean newInstall = oldVersion <= 0;
        Log.i("AppUpdatedDialog", "oldVersion: " + oldVersion + ", newVersion: " + newVersion + ", newInstall: " + newInstall);

        boolean needSave = false;

        final long promoStart = 1474804800000L;

        long timeLeft = promoStart - System.currentTimeMillis();
        // Integer division already drops the fraction, and the floor of one keeps the text from
        // saying zero days: 216000000 ms left gives 2.
        long daysLeft = Math.max(Math.round(timeLeft / 86400000L), 1); //Round down
        // True only while promoStart is still ahead and less than the given span away; once it has
        // passed, timeLeft is negative and this is false.
        boolean showPromoEnd = 0 < timeLeft && timeLeft < 1036800000L;
        boolean promoEnded = !newInstall && !Settings2.everPromo && showPromoEnd;

        boolean updatePromo2 = oldVersion <= 13 && !newInstall;
        boolean updatePromo1 = promoEnded;
        int title = 0;
        int closeButton = R.string.appupd_free_btn_close;
        int viewButton = R.string.appupd_free_btn_view;

        // Updates from version 13 or earlier get the two-step message, and this branch wins over
        // the promo-end one.
        if (updatePromo2) {
            promo = PromoType.FREE_UPDATE;
            message = context.getString(R.string.appupd_free_twostep_text);
            title = R.string.appupd_free_twostep_title;
        } else if (updatePromo1) {
            promo = PromoType.FREE_PROMO_END;
            String dayString = daysLeft == 1 ? "" : "" + daysLeft;
            // The multi-day text carries a ~D marker that is replaced with the day count.
            String dayText = daysLeft == 1 ? context.getString(R.string.appupd_free_promo_text_oneday) : context.getString(R.string.appupd_free_promo_text_multiday).replace("~D", dayString);
            message = dayText;
            title = R.string.appupd_free_promo_title;
        } else {
            promo = PromoType.NONE;
            message = null;
            title = 0;
            closeButton = 0;
            viewButton = 0;
        }

        if (promo != PromoType.NONE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title).setMessage(message);
            if (viewButton != 0) {
                builder.setPositiveButton(viewButton, this);
            }
            if (closeButton != 0) {
                builder.setNegativeButton(closeButton, null);
            }
            dialog = builder.create();
        } else {
            dialog = null;
        }

        // Reset these flags if they are triggered
        if (oldVersion != newVersion) {
            needSave = true;
            Settings2.version = newVersion;
        }
        // Setting everPromo makes promoEnded false on later launches, so the promo-end notice
        // appears at most once.
        if (promoEnded) {
            Settings2.everPromo = true;
            needSave = true;
        }

        if (needSave) Settings2.save();
    }

    /**
     * dialog is null exactly when promo is NONE, so show() relies on this check to avoid calling
     * it.
     */
    public boolean hasContent() {
        return promo != PromoType.NONE && message != null;
    }

    public void show() {
        if (hasContent()) {
            dialog.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ProDialog.show(context);
    }

    private enum PromoType {
        NONE,
        PRO_THX,
        FREE_UPDATE,
        FREE_PROMO_END
    }

}
