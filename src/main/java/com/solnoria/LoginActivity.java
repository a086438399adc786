/*
 * Shows the login form, or skips it when remember_me is "1" and both a username and a password are
 * stored in the "SolnoRia" preferences. Pressing login requires both fields, stores the
 * credentials according to the remember-me box and then moves on to the splash screen; the other
 * links open web pages. The auto-login check in onCreate depends on exactly what onClick saves.
 */
package com.solnoria;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solnoria.solnoria.R;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private Button btnLogin;
    private TextView textUsername;
    private TextView textPassword;
    private CheckBox cbRememberMe;
    private TextView textFacebook;
    private TextView textTwitter;
    private TextView textSignUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        SharedPreferences prefs = getSharedPreferences("SolnoRia", MODE_PRIVATE);
        String remember_me_str = prefs.getString("remember_me", "0");

        // When skipping, the views are never looked up and no listeners are set, since gotoSplash
        // finishes this activity at once.
        if (remember_me_str.equals("1") && !prefs.getString("username", "").isEmpty() && !prefs.getString("password", "").isEmpty()) {
            gotoSplash();
        } else {

            btnLogin = (Button) findViewById(R.id.btnLogin);
            textUsername = (TextView) findViewById(R.id.txtUsername);
            textPassword = (TextView) findViewById(R.id.txtPassword);
            cbRememberMe = (CheckBox) findViewById(R.id.cbRememberMe);
            textFacebook = (TextView) findViewById(R.id.txtFacebook);
            textTwitter = (TextView) findViewById(R.id.txtTwitter);
            textSignUp = (TextView) findViewById(R.id.txtSignUp);

            // Adds an underline to the sign-up text so it reads as a link.
            textSignUp.setPaintFlags(textSignUp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            btnLogin.setOnClickListener(this);
            textFacebook.setOnClickListener(this);
            textTwitter.setOnClickListener(this);
            textSignUp.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnLogin) {
            String strUsername = textUsername.getText().toString();
            String strPassword = textPassword.getText().toString();

            // An empty field shows a dialog and stops here; its OK button only dismisses it.
            if(strUsername.isEmpty() || strPassword.isEmpty()) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("ExampleApp");
                dialog.setMessage("Requires a user name and password");
                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                dialog.create().show();

                return;
            }

            // With remember me checked the password is stored and remember_me set to 1, which lets
            // the next onCreate skip this screen; otherwise only the username is kept and the
            // password removed, so the auto-login check fails.
            if(cbRememberMe.isChecked()) {
                SharedPreferences.Editor editor = getSharedPreferences("SolnoRia", MODE_PRIVATE).edit();
                editor.putString("username", strUsername);
                editor.putString("password", strPassword);
                editor.putString("remember_me", "1");
                editor.commit();
            } else {
                SharedPreferences.Editor editor = getSharedPreferences("SolnoRia", MODE_PRIVATE).edit();
                editor.putString("username", strUsername);
                editor.remove("password");
                editor.putString("remember_me", "0");
                editor.commit();
            }

            gotoSplash();
        } else if(v.getId() == R.id.txtFacebook) {
            // These links open their URL in whatever app handles ACTION_VIEW for it.
            Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/ExampleApp"));
            startActivity(i);
        } else if(v.getId() == R.id.txtTwitter) {
            Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("https://twitter.com/ExampleApp"));
            startActivity(i);
        } else if(v.getId() == R.id.txtSignUp) {
            Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("https://shop.vendor.example/cart.php"));
            startActivity(i);
        }
    }

    /**
     * finish removes the login screen from the back stack, so going back from the splash screen
     * does not return here.
     */
    private void gotoSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish();
    }
}
