/*
 * Finishes a Facebook sign-up: the user types only a username and password, and the rest comes
 * from the launching intent's extras. join checks the fields and sends the join request. On
 * success it runs LoginActivity.openSession, stores the new user in the local DB and goes to main.
 * A mail already registered sends the user to LoginActivity with that mail filled in, a taken
 * username shows a warning, and transport failures show a connection error and re-enable the
 * button.
 */
package com.eldebex.Login_Join;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldebex.Dialogs.ErrorDialog;
import com.eldebex.Holders.UserDataHolder;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.JoinCallback;
import com.eldebex.REST_API.REST;
import com.eldebex.REST_API.ResponseCodes;

import java.text.SimpleDateFormat;

import org.joda.time.DateTime;

/**
 * Sign-up with the Facebook data that the welcome and join screens read ("name", "gender",
 * "birthday" as MM/dd/yyyy, "email" and "id" extras): only a username and a password are asked.
 * The account is created with the Facebook id and the session opens as after a plain join.
 */
public class JoinFacebookActivity extends Activity {

    private UniversalConstants universalConstants;
    private REST rest;

    private EditText et_join_facebook_username, et_join_facebook_password;
    private RelativeLayout rl_join_facebook_username_warning_bar, rl_join_facebook_password_warning_bar;
    private TextView tv_join_facebook_username_warning_bar_text, tv_join_facebook_password_warning_bar_text;
    private ImageView iv_join_facebook_username_warning, iv_join_facebook_password_warning;
    private View ll_join_facebook_content, ll_join_facebook_loading_content;

    /**
     * Cleared while a request is running, so a second tap sends no second join; every failure path
     * sets it again.
     */
    private boolean isJoinActive = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.join_facebook);

        universalConstants = UniversalConstants.getInstance();
        rest = REST.getInstance();
        assignLayouts();
    }

    private void assignLayouts() {
        et_join_facebook_username = (EditText) findViewById(R.id.et_join_facebook_username);
        et_join_facebook_password = (EditText) findViewById(R.id.et_join_facebook_password);
        rl_join_facebook_username_warning_bar = (RelativeLayout) findViewById(R.id.rl_join_facebook_username_warning_bar);
        rl_join_facebook_password_warning_bar = (RelativeLayout) findViewById(R.id.rl_join_facebook_password_warning_bar);
        tv_join_facebook_username_warning_bar_text = (TextView) findViewById(R.id.tv_join_facebook_username_warning_bar_text);
        tv_join_facebook_password_warning_bar_text = (TextView) findViewById(R.id.tv_join_facebook_password_warning_bar_text);
        iv_join_facebook_username_warning = (ImageView) findViewById(R.id.iv_join_facebook_username_warning);
        iv_join_facebook_password_warning = (ImageView) findViewById(R.id.iv_join_facebook_password_warning);
        ll_join_facebook_content = findViewById(R.id.ll_join_facebook_content);
        ll_join_facebook_loading_content = findViewById(R.id.ll_join_facebook_loading_content);
        TextView subtitle = (TextView) findViewById(R.id.tv_join_facebook_subtitle);
        TextView terms = (TextView) findViewById(R.id.tv_join_facebook_terms_of_use);
        Button join = (Button) findViewById(R.id.b_join_facebook_join);

        subtitle.setTypeface(universalConstants.roboto_light);
        et_join_facebook_username.setTypeface(universalConstants.roboto_light);
        et_join_facebook_password.setTypeface(universalConstants.roboto_light);
        tv_join_facebook_username_warning_bar_text.setTypeface(universalConstants.roboto_regular);
        tv_join_facebook_password_warning_bar_text.setTypeface(universalConstants.roboto_regular);
        terms.setTypeface(universalConstants.roboto_light);
        join.setTypeface(universalConstants.roboto_light);
        // The subtitle greets the user by the Facebook name extra.
        subtitle.setText(getString(R.string.join_facebook_text) + " " + getIntent().getStringExtra("name"));

        join.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                join();
            }
        });
        findViewById(R.id.ll_join_facebook_terms_of_use).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(JoinFacebookActivity.this, TermsAndConditionsActivity.class));
            }
        });
    }

    private void join() {
        if (!isJoinActive) {
            return;
        }
        // Both bars are hidden first, so a warning from an earlier attempt does not stay up.
        LoginActivity.showWarningBar(rl_join_facebook_username_warning_bar, iv_join_facebook_username_warning, tv_join_facebook_username_warning_bar_text, null);
        LoginActivity.showWarningBar(rl_join_facebook_password_warning_bar, iv_join_facebook_password_warning, tv_join_facebook_password_warning_bar_text, null);
        // The username is trimmed, so spaces alone count as empty; the password is sent exactly as
        // typed.
        final String username = et_join_facebook_username.getText().toString().trim();
        final String password = et_join_facebook_password.getText().toString();
        if (username.isEmpty()) {
            LoginActivity.showWarningBar(rl_join_facebook_username_warning_bar, iv_join_facebook_username_warning, tv_join_facebook_username_warning_bar_text, getString(R.string.join_no_username));
            return;
        }
        if (password.isEmpty()) {
            LoginActivity.showWarningBar(rl_join_facebook_password_warning_bar, iv_join_facebook_password_warning, tv_join_facebook_password_warning_bar_text, getString(R.string.join_no_password));
            return;
        }

        final Intent data = getIntent();
        final String name = data.getStringExtra("name");
        final String email = data.getStringExtra("email");
        // Any gender other than "female", including a missing extra, becomes male.
        final int gender = "female".equals(data.getStringExtra("gender")) ? UserDataHolder.GENDER_FEMALE : UserDataHolder.GENDER_MALE;
        // Facebook gives the birthday as MM/dd/yyyy; the join request takes dd-MM-yyyy as the join
        // screen writes it.
        DateTime birthday = null;
        try {
            // A null extra makes parse throw as well, and the catch leaves birthday null.
            birthday = new DateTime(new SimpleDateFormat("MM/dd/yyyy").parse(data.getStringExtra("birthday")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Final copy for the callbacks. For example, 03/25/1990 parses to 25 March 1990 and is
        // sent as 25-03-1990, while a missing or unparseable extra is sent as an empty string.
        final DateTime birthDate = birthday;

        // Set before the request, so repeated taps are ignored until a callback re-enables the
        // button.
        isJoinActive = false;
        showLoading(true);
        rest.join(email, username, name, gender, birthDate == null ? "" : birthDate.toString("dd-MM-yyyy"),
                data.getStringExtra("id"), password, new JoinCallback() {
                    @Override
                    public void done(final int userId) {
                        // The new account goes through the same push registration, installation
                        // and session steps as a login before the user is stored and main opens.
                        LoginActivity.openSession(userId, password, new Runnable() {
                            @Override
                            public void run() {
                                UserDataHolder udh = new UserDataHolder();
                                udh.id = userId;
                                udh.name = name;
                                udh.gender = gender;
                                // The local DB gets DateTime.toString's ISO form, not the
                                // dd-MM-yyyy sent in the request.
                                udh.birthDay = birthDate == null ? null : birthDate.toString();
                                udh.username = username;
                                udh.mail = email;
                                // Only data built here is stored; unlike the login path, no
                                // profile is fetched from the server.
                                universalConstants.DB.addUser(udh);
                                LoginActivity.goToMain(JoinFacebookActivity.this);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                connectionError();
                            }
                        });
                    }

                    @Override
                    public void error(int code) {
                        // The form comes back and the button is re-enabled before the code is
                        // checked, so a code matching neither branch just returns the user to the
                        // form.
                        showLoading(false);
                        isJoinActive = true;
                        if (code == ResponseCodes.JOIN_EMAIL_ALREADY_REGISTERED) {
                            // The mail already has an account: log in to it instead.
                            Intent login = new Intent(JoinFacebookActivity.this, LoginActivity.class);
                            login.putExtra(LoginActivity.EXTRA_FACEBOOK_ALREADY_REGISTERED, true);
                            login.putExtra("email", email);
                            startActivity(login);
                            // finish removes this screen, so Back from login does not come back to
                            // a join for a mail that already has an account.
                            finish();
                        } else if (code == ResponseCodes.JOIN_USERNAME_ALREADY_REGISTERED) {
                            LoginActivity.showWarningBar(rl_join_facebook_username_warning_bar, iv_join_facebook_username_warning, tv_join_facebook_username_warning_bar_text, getString(R.string.join_username_already_taken));
                        }
                    }

                    @Override
                    public void error(String text) {
                        Log.wtf("JoinFacebook", "error: " + text);
                        // A transport failure of the join request ends like an openSession
                        // failure.
                        connectionError();
                    }
                });
    }

    /**
     * Shared end of transport failures, from both the join request and openSession: it restores
     * the form, re-enables join and shows the error dialog.
     */
    private void connectionError() {
        showLoading(false);
        isJoinActive = true;
        new ErrorDialog(this, R.string.error_dialog_title_failed, R.string.join_conexion_error).show();
    }

    /**
     * Swaps the form and the loading views; INVISIBLE keeps the form's space, so the layout does
     * not shift.
     */
    private void showLoading(boolean show) {
        ll_join_facebook_content.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        ll_join_facebook_loading_content.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
}
