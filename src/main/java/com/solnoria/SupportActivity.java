/*
 * Collects a subject and message and sends them as a support ticket through SendSupport, along
 * with the stored username. A blocking progress dialog stays up until the task's callback reports
 * the result, which is then shown in an alert.
 */
package com.solnoria;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solnoria.solnoria.R;
import com.peldevex.SendSupport;

public class SupportActivity extends AppCompatActivity implements View.OnClickListener {

    private Button btnSend;
    private TextView txtSubject;
    private TextView txtMessage;
    private SendSupport sendSupport;
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        btnSend = (Button) findViewById(R.id.btnSend);
        txtSubject = (TextView) findViewById(R.id.txtSubject);
        txtMessage = (TextView) findViewById(R.id.txtMessage);

        btnSend.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSend) {
            String strSubject = txtSubject.getText().toString();
            String strMessage = txtMessage.getText().toString();
            // Both fields must be non-empty; otherwise only an informational alert is shown and
            // nothing is sent.
            if (!strSubject.isEmpty() && !strMessage.isEmpty()) {
                SharedPreferences prefs = getSharedPreferences("SolnoRia", Context.MODE_PRIVATE);
                // Falls back to the literal "empty" when no username has been saved in settings.
                String username = prefs.getString("username", "empty");
                String password = prefs.getString("password", "empty");

                sendSupport = new SendSupport(new SendSupport.OnTaskCompleted() {
                    @Override
                    public void onTaskCompleted(boolean bSuccess) {
                        // Both branches dismiss the progress dialog before showing the outcome
                        // alert.
                        if (bSuccess) {
                            mDialog.dismiss();
                            messageSent();
                        }
                        else {
                            mDialog.dismiss();
                            messageSentFailed();
                        }
                    }
                }, username, strSubject, strMessage, "");

                // The dialog is created before execute, so it exists when the callback dismisses
                // it; being non-cancelable, it keeps the user from sending again while the request
                // runs.
                mDialog = new ProgressDialog(this);
                mDialog.setMessage("Please wait...");
                mDialog.setCancelable(false);
                mDialog.show();

                sendSupport.execute();

            }
            else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("SolnoRia");
                dialog.setMessage("Requires a subject and message");
                // The OK handler is empty: the dialog closes and the typed text stays for editing.
                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialog.create().show();
            }
        }
    }

    private void messageSent() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("SolnoRia");
        dialog.setMessage("Ticket successfully sent. Thank you.");
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On success, confirming the alert closes this screen.
                back();
            }
        });
        dialog.create().show();
    }

    private void messageSentFailed() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("SolnoRia");
        dialog.setMessage("Error during send ticket. Please try again.");
        // On failure the screen stays open with the typed text, so the user can try again.
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.create().show();

    }

    private void back() {
        finish();
    }
}
