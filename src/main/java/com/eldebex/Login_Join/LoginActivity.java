/*
 * Signs a user in: login validates the two fields and sends the login request. On success it runs
 * openSession, then getProfile, then either goToMain or the username step. openSession, goToMain
 * and showWarningBar are static so the Facebook join screen reuses the same session chain,
 * navigation and warning bars. showLoading toggles the views that assignLoading points at, and
 * assignLoading runs again when showUsernameStep swaps the layout, so loading always acts on the
 * layout on screen.
 */
package com.eldebex.Login_Join;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldebex.Dialogs.ErrorDialog;
import com.eldebex.Holders.UserDataHolder;
import com.eldebex.Main.MainActivity;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.PushGCM.RegisterGCMCallback;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.AddInstallationCallback;
import com.eldebex.REST_API.CallBacks.GetProfileCallback;
import com.eldebex.REST_API.CallBacks.LoginCallback;
import com.eldebex.REST_API.CallBacks.SetUsernameCallback;
import com.eldebex.REST_API.REST;
import com.eldebex.REST_API.ResponseCodes;

/**
 * Log in with mail or username and password. On success the device registers for push, adds an
 * installation and an opening, the session is stored, the profile is fetched into the local DB and
 * MainActivity starts. An account without a username (made through Facebook) first gets the
 * username step, the login_username layout.
 */
public class LoginActivity extends Activity {

    /**
     * Extra set by JoinFacebookActivity when the Facebook account's mail is already registered.
     */
    public static final String EXTRA_FACEBOOK_ALREADY_REGISTERED = "facebookAlreadyRegistered";

    private UniversalConstants universalConstants;
    private REST rest;

    private EditText et_login_mail, et_login_password;
    private RelativeLayout rl_login_mail_warning_bar, rl_login_password_warning_bar;
    private TextView tv_login_mail_warning_bar_text, tv_login_password_warning_bar_text;
    private ImageView iv_login_mail_warning, iv_login_password_warning;
    /**
     * These fields point at the current layout's views and are reassigned by assignLoading, so
     * showLoading must not run before assignLoading has.
     */
    private View content, loadingContent;
    private ImageView loadingBall;

    //We have to handle the posibility of double click to the login button
    private boolean isLoginActive = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.login_screen);

        universalConstants = UniversalConstants.getInstance();
        rest = REST.getInstance();
        assignLayouts();
    }

    private void assignLayouts() {
        et_login_mail = (EditText) findViewById(R.id.et_login_mail);
        et_login_password = (EditText) findViewById(R.id.et_login_password);
        rl_login_mail_warning_bar = (RelativeLayout) findViewById(R.id.rl_login_mail_warning_bar);
        rl_login_password_warning_bar = (RelativeLayout) findViewById(R.id.rl_login_password_warning_bar);
        tv_login_mail_warning_bar_text = (TextView) findViewById(R.id.tv_login_mail_warning_bar_text);
        tv_login_password_warning_bar_text = (TextView) findViewById(R.id.tv_login_password_warning_bar_text);
        iv_login_mail_warning = (ImageView) findViewById(R.id.iv_login_mail_warning);
        iv_login_password_warning = (ImageView) findViewById(R.id.iv_login_password_warning);
        TextView alreadyRegistered = (TextView) findViewById(R.id.tv_login_facebook_join_already_registered);
        TextView forgotPassword = (TextView) findViewById(R.id.tv_login_forgot_password);
        Button login = (Button) findViewById(R.id.b_login_login);

        et_login_mail.setTypeface(universalConstants.roboto_light);
        et_login_password.setTypeface(universalConstants.roboto_light);
        tv_login_mail_warning_bar_text.setTypeface(universalConstants.roboto_regular);
        tv_login_password_warning_bar_text.setTypeface(universalConstants.roboto_regular);
        alreadyRegistered.setTypeface(universalConstants.roboto_light);
        forgotPassword.setTypeface(universalConstants.roboto_light);
        login.setTypeface(universalConstants.roboto_light);

        // Coming from JoinFacebookActivity, the mail is filled in and a note says the account
        // already exists.
        if (getIntent().getBooleanExtra(EXTRA_FACEBOOK_ALREADY_REGISTERED, false)) {
            alreadyRegistered.setVisibility(View.VISIBLE);
            et_login_mail.setText(getIntent().getStringExtra("email"));
        }

        // Must run before any showLoading call, which reads the fields this sets.
        assignLoading(R.id.rl_login_content, R.id.ll_login_loading_content, R.id.iv_login_loading_ball,
                R.id.tv_login_loading_text, R.id.iv_login_loading_footer);

        // A tap on the screen background hides the keyboard.
        findViewById(R.id.rl_login_screen).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });
        login.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                login();
            }
        });
        findViewById(R.id.ll_login_forgot_password).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });
    }

    /**
     * Points showLoading at the current layout's content and loading views and starts the footer
     * animation.
     */
    private void assignLoading(int contentId, int loadingContentId, int loadingBallId, int loadingTextId, int footerId) {
        content = findViewById(contentId);
        loadingContent = findViewById(loadingContentId);
        loadingBall = (ImageView) findViewById(loadingBallId);
        ((TextView) findViewById(loadingTextId)).setTypeface(universalConstants.roboto_light);
        final ImageView footer = (ImageView) findViewById(footerId);
        footer.setBackgroundResource(R.drawable.loading_footer_anim);
        // The start is posted, so it runs once the view is attached to its window rather than
        // during onCreate.
        footer.post(new Runnable() {
            @Override
            public void run() {
                ((AnimationDrawable) footer.getBackground()).start();
            }
        });
    }

    private void login() {
        if (!isLoginActive) {
            return;
        }
        showWarningBar(rl_login_mail_warning_bar, iv_login_mail_warning, tv_login_mail_warning_bar_text, null);
        showWarningBar(rl_login_password_warning_bar, iv_login_password_warning, tv_login_password_warning_bar_text, null);
        // The mail is trimmed and the password is not, so a mail of only spaces counts as empty.
        final String mail = et_login_mail.getText().toString().trim();
        final String password = et_login_password.getText().toString();
        if (mail.isEmpty()) {
            showWarningBar(rl_login_mail_warning_bar, iv_login_mail_warning, tv_login_mail_warning_bar_text, getString(R.string.login_no_mail));
            return;
        }
        if (password.isEmpty()) {
            showWarningBar(rl_login_password_warning_bar, iv_login_password_warning, tv_login_password_warning_bar_text, getString(R.string.login_no_password));
            return;
        }

        // From here until a callback resets it, further login taps are ignored.
        isLoginActive = false;
        showLoading(true);
        rest.login(mail, password, new LoginCallback() {
            @Override
            public void done(final int userId, final boolean isUsernameSet) {
                // isUsernameSet is captured now and used only after the profile request ends.
                openSession(userId, password, new Runnable() {
                    @Override
                    public void run() {
                        // The profile goes into the local DB, which the profile, summary and
                        // comments screens read; a failure here still lets the user in.
                        rest.getProfile(userId, new GetProfileCallback() {
                            @Override
                            public void done(UserDataHolder res) {
                                next();
                            }

                            @Override
                            public void error(int error) {
                                next();
                            }

                            @Override
                            public void error(String text) {
                                Log.wtf("Login", "error: " + text);
                                next();
                            }

                            // Runs on all three profile outcomes, so among the steps after the
                            // login request only an openSession failure keeps the user out.
                            private void next() {
                                if (isUsernameSet) {
                                    goToMain(LoginActivity.this);
                                } else {
                                    showUsernameStep();
                                }
                            }
                        });
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        connectionError();
                    }
                });
            }

            @Override
            public void error(int error) {
                showLoading(false);
                isLoginActive = true;
                // Only LOGIN_INCORRECT_PASSWORD is shown on the password field; every other code
                // appears on the mail field as an unknown user.
                if (error == ResponseCodes.LOGIN_INCORRECT_PASSWORD) {
                    showWarningBar(rl_login_password_warning_bar, iv_login_password_warning, tv_login_password_warning_bar_text, getString(R.string.login_incorrect_password));
                } else {
                    showWarningBar(rl_login_mail_warning_bar, iv_login_mail_warning, tv_login_mail_warning_bar_text, getString(R.string.login_username_doesnt_exists));
                }
            }

            @Override
            public void error(String text) {
                Log.wtf("Login", "error: " + text);
                connectionError();
            }
        });
    }

    /**
     * The username step: the account has none yet, so one is asked for and set before main opens.
     */
    private void showUsernameStep() {
        // Replaces the whole login layout in this same activity; once assignLoading runs below,
        // loading acts on the new layout.
        setContentView(R.layout.login_username);
        final EditText username = (EditText) findViewById(R.id.et_login_username_username);
        final RelativeLayout warningBar = (RelativeLayout) findViewById(R.id.rl_login_username_username_warning_bar);
        final ImageView warningIcon = (ImageView) findViewById(R.id.iv_login_username_username_warning);
        final TextView warningText = (TextView) findViewById(R.id.tv_login_username_username_warning_bar_text);
        TextView text = (TextView) findViewById(R.id.tv_login_username_text);
        Button accept = (Button) findViewById(R.id.b_login_username_login);

        username.setTypeface(universalConstants.roboto_light);
        warningText.setTypeface(universalConstants.roboto_regular);
        text.setTypeface(universalConstants.roboto_light);
        accept.setTypeface(universalConstants.roboto_light);
        assignLoading(R.id.rl_login_username_content, R.id.ll_login_username_loading_content,
                R.id.iv_login_username_loading_ball, R.id.tv_login_username_loading_text,
                R.id.iv_login_username_loading_footer);
        // The user arrives here with loading shown on the old layout; this shows the username form
        // of the new one.
        showLoading(false);

        accept.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                final String newUsername = username.getText().toString().trim();
                // Trimmed, so a name of only spaces is refused before any request.
                if (newUsername.isEmpty()) {
                    showWarningBar(warningBar, warningIcon, warningText, getString(R.string.login_username_username_empty));
                    return;
                }
                showLoading(true);
                // Uses the token and user id that logIn stored in openSession; this step is only
                // reached from inside that chain's next.
                rest.setUsername(universalConstants.getRestToken(), universalConstants.getUserId(), newUsername, new SetUsernameCallback() {
                    @Override
                    public void done() {
                        goToMain(LoginActivity.this);
                    }

                    @Override
                    public void error(int error) {
                        showLoading(false);
                        // A taken username comes back as JOIN_USERNAME_ALREADY_REGISTERED, the
                        // same code as at join; any other code shows the connection text in the
                        // bar, not a dialog.
                        showWarningBar(warningBar, warningIcon, warningText, getString(error == ResponseCodes.JOIN_USERNAME_ALREADY_REGISTERED
                                ? R.string.login_username_username_already_exists : R.string.join_conexion_error));
                    }

                    @Override
                    public void error(String text) {
                        Log.wtf("Login", "error: " + text);
                        showLoading(false);
                        new ErrorDialog(LoginActivity.this, R.string.error_dialog_title_failed, R.string.join_conexion_error).show();
                    }
                });
            }
        });
    }

    /**
     * The chain every sign-in shares: registerGCM, addInstallation with the registration id, then
     * addOpening and the session stored with the installation's token. Then next runs; failed runs
     * if a step fails.
     */
    static void openSession(final int userId, final String password, final Runnable next,
                            final Runnable failed) {
        // Static and tied to no activity, so callers pass what runs next. The steps run strictly
        // in order, because each one starts inside the previous one's done.
        final REST rest = REST.getInstance();
        rest.registerGCM(new RegisterGCMCallback() {
            @Override
            public void done(String registerId) {
                rest.addInstallation(registerId, userId, new AddInstallationCallback() {
                    @Override
                    public void done(String token) {
                        // addOpening's result is not awaited. logIn stores the token, user id and
                        // password before next runs, so next can read them from
                        // UniversalConstants.
                        rest.addOpening(userId, token);
                        UniversalConstants.getInstance().logIn(token, userId, password);
                        next.run();
                    }

                    // A failure in either step ends in failed, and logIn is never called then.
                    @Override
                    public void error(String text) {
                        Log.wtf("Session", "error: " + text);
                        failed.run();
                    }
                });
            }

            @Override
            public void error(String message) {
                Log.wtf("Session", "error: " + message);
                failed.run();
            }
        });
    }

    /**
     * Starts MainActivity in a fresh task, so Back cannot return to the sign-in screens.
     */
    static void goToMain(Activity activity) {
        Intent i = new Intent(activity.getApplicationContext(), MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // finish also closes the calling screen; any Activity can be passed, as
        // JoinFacebookActivity passes itself.
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Used for transport failures of the login request and of openSession; it re-enables the login
     * button along with the dialog.
     */
    private void connectionError() {
        showLoading(false);
        isLoginActive = true;
        new ErrorDialog(this, R.string.error_dialog_title_failed, R.string.join_conexion_error).show();
    }

    /**
     * A null text hides the bar.
     */
    static void showWarningBar(RelativeLayout bar, ImageView icon, TextView textView, String text) {
        // Showing sets the text and makes bar and icon visible; hiding uses GONE for the bar,
        // which frees its space, but INVISIBLE for the icon, which keeps its place.
        if (text != null) {
            textView.setText(text);
            bar.setVisibility(View.VISIBLE);
            icon.setImageResource(R.drawable.join_icon_warning);
            icon.setVisibility(View.VISIBLE);
        } else {
            bar.setVisibility(View.GONE);
            icon.setVisibility(View.INVISIBLE);
        }
    }

    private void showLoading(boolean show) {
        content.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        loadingContent.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        loadingBall.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        // The spin is restarted each time loading shows and cleared when it hides, so it does not
        // keep running behind the form.
        if (show) {
            loadingBall.startAnimation(AnimationUtils.loadAnimation(this, R.anim.spin_loading_loading));
        } else {
            loadingBall.clearAnimation();
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves open a keyboard that the user opened explicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
