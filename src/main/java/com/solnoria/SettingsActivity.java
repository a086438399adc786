/*
 * Lets the user edit stored credentials and three startup options. It loads them from the app's
 * private preferences when created and writes them back before any button action, keeping each
 * option as the string "0" or "1".
 */
package com.solnoria;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solnoria.solnoria.R;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText edUsername;
    private EditText edPassword;
    private Button btnSave;
    private Button btnSupport;
    private Button btnFeedback;
    private CheckBox cbShowLoginScreen;
    private CheckBox cbStartOnBoot;
    private CheckBox cbConnectOnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        btnSave = (Button) findViewById(R.id.btnSave);
        edUsername = (EditText) findViewById(R.id.edUsername);
        edPassword = (EditText) findViewById(R.id.edPassword);
        btnSupport = (Button) findViewById(R.id.btnSupport);
        btnFeedback = (Button) findViewById(R.id.btnFeedback);
        cbShowLoginScreen = (CheckBox) findViewById(R.id.cbShowLoginScreen);
        cbStartOnBoot = (CheckBox) findViewById(R.id.cbStartOnBoot);
        cbConnectOnStart = (CheckBox) findViewById(R.id.cbConnectOnStart);

        // Missing keys fall back to empty credentials and "0" for each option, so a first launch
        // shows the login-screen box checked and the other two unchecked.
        SharedPreferences prefs = getSharedPreferences("SolnoRia", Context.MODE_PRIVATE);
        edUsername.setText(prefs.getString("username", ""));
        edPassword.setText(prefs.getString("password", ""));
        // The login-screen box is the inverse of remember_me: stored "0" checks it, and stored "1"
        // clears it.
        cbShowLoginScreen.setChecked(prefs.getString("remember_me", "0").equals("0"));//remember mean don't show login screen
        cbStartOnBoot.setChecked(prefs.getString("start_on_boot", "0").equals("1"));
        cbConnectOnStart.setChecked(prefs.getString("connect_on_start", "0").equals("1"));

        btnSave.setOnClickListener(this);
        btnSupport.setOnClickListener(this);
        btnFeedback.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every button saves first, so the support and feedback screens see current values; only
        // Save also closes this screen.
        if (v.getId() == R.id.btnSave) {
            saveSettings();
            finish();
        }
        else if (v.getId() == R.id.btnSupport) {
            saveSettings();
            Intent intent = new Intent(this, SupportActivity.class);
            startActivity(intent);
        }
        else if (v.getId() == R.id.btnFeedback) {
            saveSettings();
            Intent intent = new Intent(this, FeedbackActivity.class);
            startActivity(intent);
        }
    }

    private void saveSettings() {
        SharedPreferences.Editor editor = getSharedPreferences("SolnoRia", Context.MODE_PRIVATE).edit();
        editor.putString("username", edUsername.getText().toString());
        editor.putString("password", edPassword.getText().toString());
        // Writes the same inverse mapping used when loading, so a checked box stores "0" and the
        // two stay consistent.
        if (cbShowLoginScreen.isChecked()) editor.putString("remember_me", "0");
        else editor.putString("remember_me", "1");
        if (cbStartOnBoot.isChecked()) editor.putString("start_on_boot", "1");
        else editor.putString("start_on_boot", "0");
        if (cbConnectOnStart.isChecked()) editor.putString("connect_on_start", "1");
        else editor.putString("connect_on_start", "0");
        // commit writes synchronously on the calling thread, before the next screen starts or this
        // one finishes.
        editor.commit();
    }
}
