/*
 * One shared instance builds the alert dialogs. They use the Material light alert theme on
 * Lollipop and later, and the default theme before that. One method returns an unshown,
 * non-cancelable dialog with a show listener attached; the other shows a plain message at once.
 */
package velvilia.com.velvilia.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

/**
 * Builds the alert dialogs that the screens keep or show.
 */
public class DialogHandler {

    private static final DialogHandler instance = new DialogHandler();

    public static DialogHandler getInstance() {
        return instance;
    }

    private AlertDialog.Builder builder(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        return new AlertDialog.Builder(activity);
    }

    /** Builds the dialog without showing it; the caller shows it when it is due. */
    public AlertDialog showAlertDialog(Activity activity, String title, String message, String positiveButtonText,
                                       DialogInterface.OnShowListener onShowListener) {
        // The button has no listener, so a tap only closes the dialog; Back and taps outside it do
        // not close it.
        AlertDialog dialog = builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(positiveButtonText, null).create();
        dialog.setOnShowListener(onShowListener);
        return dialog;
    }

    public void showDriverNotAllowedAlertDialog(Activity activity, String message, String buttonText) {
        // Shown at once and cancelable by default, unlike the dialog above.
        builder(activity).setMessage(message).setPositiveButton(buttonText, null).show();
    }
}
