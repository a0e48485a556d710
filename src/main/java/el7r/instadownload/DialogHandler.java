/*
 * Shows a modal yes/no alert and runs the Runnable that matches the tapped button. Both callbacks
 * are kept in static fields, so a later Confirm call replaces them for any dialog that is still
 * open.
 */
package el7r.instadownload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogHandler {

    public static Runnable ans_true = null;

    public static Runnable ans_false = null;

    /**
     * Not cancelable, so the dialog closes only through one of its two buttons; a null Runnable
     * makes that button just close it. Returns true right after show(), before the user has
     * answered.
     */
    public static boolean Confirm(Activity context, String title, String msg, String no, String yes, Runnable y, Runnable n) {
        ans_true = y;
        ans_false = n;

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (ans_true != null) ans_true.run();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (ans_false != null) ans_false.run();
            }
        });

        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

        alertDialog.show();
        return true;
    }


}
