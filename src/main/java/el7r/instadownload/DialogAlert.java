/*
 * Shows a rating prompt built from the rate_dialog layout with three buttons, and every button
 * finishes the host activity. Rating opens the app's store page, and both rating and declining
 * store true under the "rate" key so the caller can stop asking; remind-me-later writes nothing.
 * The preferences and editor come from the two-argument constructor, or from the activity's
 * default preferences when the system rebuilt the fragment through the empty constructor.
 */
package el7r.instadownload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.elvitro.InstaDownload.R;

public class DialogAlert extends DialogFragment {


    private Activity activity;
    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;


    /**
     * Used when the system recreates the dialog, e.g. on rotation; onCreateDialog then takes the
     * new activity and its default preferences.
     */
    public DialogAlert() {
    }

    /**
     * The editor is taken here once, so the button handlers can write and commit without reopening
     * the preferences.
     */
    public DialogAlert(Activity act, SharedPreferences prefs){
        this.activity = act;
        this.sharedpreferences = prefs;
        editor = sharedpreferences.edit();

    }


    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null only after the empty constructor ran, so this restores the three fields that the
        // button handlers rely on.
        if (activity == null) {
            activity = getActivity();
            sharedpreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            editor = sharedpreferences.edit();
        }

        AlertDialog.Builder m_Dialog = new AlertDialog.Builder(activity);

        // Inflated with a null parent because the AlertDialog supplies its own frame around the
        // custom view.
        View v = getActivity().getLayoutInflater().inflate(R.layout.rate_dialog, null);
        m_Dialog.setView(v);

        Button rateBtn = (Button) v.findViewById(R.id.rateBtn);

        rateBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.elvitro.InstaDownload"));
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // No app store on the device.
                    e.printStackTrace();
                }

                // Written whether or not a store app could open, so the prompt is not offered
                // again either way; commit writes synchronously before the activity finishes.
                editor.putBoolean("rate",true);
                editor.commit();
                activity.finish();

            }
        });

        Button dontAsk = (Button) v.findViewById(R.id.dontAskBtn);

        dontAsk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Stores the same flag as rating, so afterwards "don't ask" and "rate" cannot be
                // told apart.
                editor.putBoolean("rate",true);
                editor.commit();
                activity.finish();

            }
        });

        Button remindMeLater = (Button) v.findViewById(R.id.remindMeLaterBtn);

        remindMeLater.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaves "rate" unset, so the prompt can be shown again.
                activity.finish();
            }
        });

        return m_Dialog.create();

    }



}
