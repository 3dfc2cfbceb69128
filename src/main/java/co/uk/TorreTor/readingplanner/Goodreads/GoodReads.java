/*
 * Shows the Goodreads connection dialog in two modes built from one layout. connect lets the user
 * choose sync, add and delete access. Confirming with at least one choice stores all three flags
 * in preferences and starts Authorise, which opens the Goodreads sign-in. disconnect reuses the
 * layout with the sync switch turned on. It returns the dialog's button and the dialog so the
 * caller can attach the disconnect action.
 */
package co.uk.TorreTor.readingplanner.Goodreads;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import co.uk.TorreTor.readingplanner.Methods.accessPreferences;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.R;

public class GoodReads {
    public static void connect(Context context, User currentUser) {
        //Build dialog using the 'goodreads_connection' layout
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.goodreads_connection);
        dialog.setTitle(R.string.goodReadsConnectTitle);

        final Switch goodreadsSync = dialog.findViewById(R.id.goodreadsSync);
        final Switch goodreadsAdd = dialog.findViewById(R.id.goodreadsAdd);
        final Switch goodreadsDelete = dialog.findViewById(R.id.goodreadsDelete);
        // Grouped so the loop below can attach one identical listener to each switch.
        final Switch[] settings = {goodreadsSync, goodreadsAdd, goodreadsDelete};

        final Button connectAccount = dialog.findViewById(R.id.connectAccount);
        // Hidden until some access is chosen, so an account cannot be connected with no
        // permissions selected.
        connectAccount.setVisibility(View.GONE);
        for (int i = 0; i < settings.length; i++) {
            settings[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each click rechecks all three switches, not only the clicked one, so turning
                    // one off hides the button only when the other two are off as well.
                    if (goodreadsSync.isChecked() || goodreadsAdd.isChecked() || goodreadsDelete.isChecked()) {
                        connectAccount.setVisibility(View.VISIBLE);
                    } else {
                        connectAccount.setVisibility(View.GONE);
                    }
                }
            });
        }

        connectAccount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Repeats the visibility rule as a guard, so with nothing checked a click does
                // nothing and the dialog stays open.
                if (goodreadsSync.isChecked() || goodreadsAdd.isChecked() || goodreadsDelete.isChecked()) {
                    //Save access to their goodreads account
                    boolean GR_SYNC_Access = goodreadsSync.isChecked();
                    boolean GR_ADD_Access = goodreadsAdd.isChecked();
                    boolean GR_DELETE_Access = goodreadsDelete.isChecked();

                    // All three flags are saved, false ones included, so a reconnect overwrites
                    // any earlier choices.
                    accessPreferences.save(context, "GOODREADS_SYNC", GR_SYNC_Access);
                    accessPreferences.save(context, "GOODREADS_ADD", GR_ADD_Access);
                    accessPreferences.save(context, "GOODREADS_DELETE", GR_DELETE_Access);

                    // The dialog's context is passed on because Authorise builds its sign-in
                    // dialog from it and later starts the settings screen with it.
                    new Authorise(currentUser).execute(context);
                    dialog.dismiss();
                }

            }
        });

        //Display dialog to user.
        dialog.show();
    }

    public static Object[] disconnect(final Context context, final User currentUser) {
        //Build dialog using the 'goodreads_connection' layout
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.goodreads_connection);
        dialog.setTitle(R.string.goodReadsDisconnectTitle);

        final Switch goodreadsSync = dialog.findViewById(R.id.goodreadsSync);
        goodreadsSync.setChecked(true);
        // The connect button is reused and relabelled as the disconnect button.
        final Button disconnectAccount = dialog.findViewById(R.id.connectAccount);
        disconnectAccount.setVisibility(View.GONE);
        disconnectAccount.setText("Disconnect");

        // The button appears only after the sync switch is turned off, which serves as the user's
        // confirmation.
        goodreadsSync.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!goodreadsSync.isChecked()) {
                    disconnectAccount.setVisibility(View.VISIBLE);
                } else {
                    disconnectAccount.setVisibility(View.GONE);
                }
            }
        });

        //Display dialog to user.
        dialog.show();
        // The dialog is already showing when this returns. The caller gets the button at index 0
        // and the dialog at index 1, so it can set the click handler and dismiss the dialog.
        return new Object[]{disconnectAccount, dialog};
    }
}
