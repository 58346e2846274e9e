/*
 * Shows an update prompt built from a four-string array; its positive button opens the given
 * package's store listing through a view intent.
 */
package applock.master;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import fingerprint.applock.R;

public class AppLockStatusUtils {

    /**
     * dialogText holds {action, message, package, title}; the action button opens the package's
     * store page.
     */
    public static void showUpdateDialog(final Activity activity, final String[] dialogText) {
        // Indexes 0 to 3 must all exist in dialogText, or the array lookup throws before any
        // dialog appears. The cancel button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity, R.style.CustomAlertTheme)
                .setTitle(dialogText[3])
                .setMessage(dialogText[1])
                .setPositiveButton(dialogText[0], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + dialogText[2])));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
