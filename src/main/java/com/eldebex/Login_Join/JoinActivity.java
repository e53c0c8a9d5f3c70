/*
 * Runs the sign-up screen: it collects name, gender, birthday, email, username and password,
 * checks them in a fixed order and shows one warning bar under the first field that fails. A valid
 * form goes through join(), which chains four server steps: create the account, register for push,
 * record the installation and log an opening. It then stores the user locally and starts the main
 * screen on a fresh task. The isJoinActive flag is cleared when a request starts and set back on
 * every error path, so only one request runs at a time. A second path opens a Facebook session
 * with email and birthday permissions and hands the profile to the Facebook sign-up screen.
 */
package com.eldebex.Login_Join;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.eldebex.Dialogs.DateDialog;
import com.eldebex.Dialogs.ErrorDialog;
import com.eldebex.Dialogs.LoadingDialog;
import com.eldebex.Holders.UserDataHolder;
import com.eldebex.Main.MainActivity;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.PushGCM.RegisterGCMCallback;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.AddInstallationCallback;
import com.eldebex.REST_API.CallBacks.JoinCallback;
import com.eldebex.REST_API.REST;
import com.eldebex.REST_API.ResponseCodes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

/**
 * Holds one field per view of the join layout; assignLayouts() fills them all, so every other
 * method depends on onCreate having run it first.
 */
public class JoinActivity extends Activity {

    //object to access all the ids, fonts and functions of universals variables
    protected UniversalConstants universalConstants;
    //object to access to the functions to obtain data from the web service
    private REST rest;

    /**
     * Spun by showLoading(true) and stopped by showLoading(false).
     */
    private ImageView iv_join_loading_ball;
    /**
     * Holds the frame animation that assignLayouts() starts once the view is attached.
     */
    private ImageView iv_join_loading_footer;

    //ImageView
    private ImageView
            iv_join_name_warning,
            iv_join_birthday_warning,
            iv_join_mail_warning,
            iv_join_username_warning,
            iv_join_sex_male,
            iv_join_sex_female,
            iv_join_password_warning;

    //TextView
    private TextView
            tv_join_male_text,
            tv_join_female_text,
            tv_join_terms_of_use,
            tv_join_mail_warning_bar_text,
            tv_join_username_warning_bar_text,
            tv_join_name_warning_bar_text,
            tv_join_birthday_warning_bar_text,
            tv_join_password_warning_bar_text,
            tv_join_loading_text,
            tv_join_fb1,
            tv_join_fb2;

    //EditText
    private EditText
            et_join_name,
            et_join_birthday,
            et_join_mail,
            et_join_username,
            et_join_password;

    //LinearLayout
    private LinearLayout
            ll_join_facebook,
            ll_join_terms_of_use,
            ll_join_sex_male,
            ll_join_sex_female,
            ll_join_content,
            ll_join_loading_content;

    //RelativeLayout
    private RelativeLayout
            rl_join_name, rl_join_birthday,
            rl_join_mail, rl_join_username, rl_join_password,
            rl_join_screen_icon,
    //Warning bars for the inputs
            rl_join_mail_warning_bar,
            rl_join_username_warning_bar,
            rl_join_name_warning_bar,
            rl_join_birthday_warning_bar,
            rl_join_password_warning_bar;

    //Button
    private Button b_join_join;

    /**
     * Keys for showWarningBar() that pick which field's bar and icon to show. The values only need
     * to differ from one another. Any other int falls to the default case and changes nothing.
     */
    private final int
            WARNING_BAR_MAIL = 121,
            WARNING_BAR_USERNAME = 122,
            WARNING_BAR_NAME = 123,
            WARNING_BAR_BIRTHDAY = 124,
            WARNING_BAR_PASSWORD = 125;

    //We have to handle the posibility of double click to the join button
    private boolean isJoinActive;

    /**
     * Starts as male until the female row is tapped. join() sends it to the server and stores it
     * in the local user record.
     */
    private int gender = UserDataHolder.GENDER_MALE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //Hide actionbar
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //Block the orientation to portrait
        setContentView(R.layout.join_screen); //We assign the parent layout

        // Must be set before assignLayouts(), which reads its fonts and database.
        this.universalConstants = UniversalConstants.createInstance(this); //We access all the universal constants
        this.rest = REST.getInstance(); //We access the REST service

        // Allows the first join() call through. join() clears the flag while a request is in
        // flight.
        isJoinActive = true;
        // Runs after setContentView so that every findViewById below finds the inflated views
        // instead of returning null.
        this.assignLayouts();
    }

    /*
　　 *
　　 *  Private methods to make the functionality of the join view
　　 *
　　 */

    //Obtain all the references to the graphic elements of the view and assign all the functionality to this
    private void assignLayouts() {

        // Every view this activity touches is looked up once here and kept in a field.
        this.et_join_name = (EditText) findViewById(R.id.et_join_name);
        this.ll_join_sex_male = (LinearLayout) findViewById(R.id.ll_join_sex_male);
        this.tv_join_male_text = (TextView) findViewById(R.id.tv_join_male_text);
        this.iv_join_sex_male = (ImageView) findViewById(R.id.iv_join_sex_male);
        this.ll_join_sex_female = (LinearLayout) findViewById(R.id.ll_join_sex_female);
        this.tv_join_female_text = (TextView) findViewById(R.id.tv_join_female_text);
        this.iv_join_sex_female = (ImageView) findViewById(R.id.iv_join_sex_female);
        this.et_join_birthday = (EditText) findViewById(R.id.et_join_birthday);
        this.et_join_mail = (EditText) findViewById(R.id.et_join_mail);
        this.et_join_username = (EditText) findViewById(R.id.et_join_username);
        this.et_join_password = (EditText) findViewById(R.id.et_join_password);
        this.ll_join_facebook = (LinearLayout) findViewById(R.id.ll_join_facebook);
        this.tv_join_fb1 = (TextView) findViewById(R.id.tv_join_fb1);
        this.tv_join_fb2 = (TextView) findViewById(R.id.tv_join_fb2);
        this.b_join_join = (Button) findViewById(R.id.b_join_join);
        this.ll_join_terms_of_use = (LinearLayout) findViewById(R.id.ll_join_terms_of_use);
        this.tv_join_terms_of_use = (TextView) findViewById(R.id.tv_join_terms_of_use);

        // Warning icons, warning bars and their texts, one set per validated field, all driven by
        // showWarningBar().
        this.iv_join_name_warning = (ImageView) findViewById(R.id.iv_join_name_warning);
        this.iv_join_birthday_warning = (ImageView) findViewById(R.id.iv_join_birthday_warning);
        this.iv_join_mail_warning = (ImageView) findViewById(R.id.iv_join_mail_warning);
        this.iv_join_username_warning = (ImageView) findViewById(R.id.iv_join_username_warning);
        this.iv_join_password_warning = (ImageView) findViewById(R.id.iv_join_password_warning);
        this.rl_join_mail_warning_bar = (RelativeLayout) findViewById(R.id.rl_join_mail_warning_bar);
        this.tv_join_mail_warning_bar_text = (TextView) findViewById(R.id.tv_join_mail_warning_bar_text);
        this.rl_join_mail = (RelativeLayout) findViewById(R.id.rl_join_mail);
        this.rl_join_username_warning_bar = (RelativeLayout) findViewById(R.id.rl_join_username_warning_bar);
        this.tv_join_username_warning_bar_text = (TextView) findViewById(R.id.tv_join_username_warning_bar_text);
        this.rl_join_username = (RelativeLayout) findViewById(R.id.rl_join_username);
        this.rl_join_name_warning_bar = (RelativeLayout) findViewById(R.id.rl_join_name_warning_bar);
        this.tv_join_name_warning_bar_text = (TextView) findViewById(R.id.tv_join_name_warning_bar_text);
        this.rl_join_name = (RelativeLayout) findViewById(R.id.rl_join_name);
        this.rl_join_birthday_warning_bar = (RelativeLayout) findViewById(R.id.rl_join_birthday_warning_bar);
        this.tv_join_birthday_warning_bar_text = (TextView) findViewById(R.id.tv_join_birthday_warning_bar_text);
        this.rl_join_birthday = (RelativeLayout) findViewById(R.id.rl_join_birthday);
        this.rl_join_password_warning_bar = (RelativeLayout) findViewById(R.id.rl_join_password_warning_bar);
        this.tv_join_password_warning_bar_text = (TextView) findViewById(R.id.tv_join_password_warning_bar_text);
        this.rl_join_password = (RelativeLayout) findViewById(R.id.rl_join_password);
        this.rl_join_screen_icon = (RelativeLayout) findViewById(R.id.rl_join_screen_icon);
        this.iv_join_loading_ball = (ImageView) findViewById(R.id.iv_join_loading_ball);
        this.ll_join_content = (LinearLayout) findViewById(R.id.ll_join_content);
        this.ll_join_loading_content = (LinearLayout) findViewById(R.id.ll_join_loading_content);
        this.tv_join_loading_text = (TextView) findViewById(R.id.tv_join_loading_text);
        this.iv_join_loading_footer = (ImageView) findViewById(R.id.iv_join_loading_footer);

        //Set Fonts
        this.et_join_name.setTypeface(this.universalConstants.roboto_light);
        // The input fields, the Facebook texts and the join button all get the light weight.
        this.tv_join_male_text.setTypeface(this.universalConstants.roboto_light);
        this.tv_join_female_text.setTypeface(this.universalConstants.roboto_light);
        this.et_join_birthday.setTypeface(this.universalConstants.roboto_light);
        this.et_join_mail.setTypeface(this.universalConstants.roboto_light);
        this.et_join_username.setTypeface(this.universalConstants.roboto_light);
        this.et_join_password.setTypeface(this.universalConstants.roboto_light);
        this.tv_join_fb1.setTypeface(this.universalConstants.roboto_light);
        this.tv_join_fb2.setTypeface(this.universalConstants.roboto_light);
        this.b_join_join.setTypeface(this.universalConstants.roboto_light);

        // Only the mail and username bar texts get the regular weight. The name, birthday and
        // password bar texts keep whatever font the layout gives them.
        this.tv_join_mail_warning_bar_text.setTypeface(this.universalConstants.roboto_regular);
        this.tv_join_username_warning_bar_text.setTypeface(this.universalConstants.roboto_regular);

        // The text of the loading panel also uses the light weight.
        this.tv_join_loading_text.setTypeface(this.universalConstants.roboto_light);

        //Set terms and conditions with diferent ways
        String text1 = getString(R.string.join_terms_of_use) + " ",
                text2 = getString(R.string.join_terms_of_use2);
        // One string with two weights. The first part includes the added space and is light; the
        // rest is regular. For example, if the first resource is 6 characters long, text1 is 7, so
        // the spans cover [0,7) and [7,7+text2 length).
        Spannable spannable = new SpannableString(text1 + text2);
        // The family name only satisfies the TypefaceSpan constructor. CustomTypefaceSpan
        // overrides both paint hooks, so the Typeface object passed here is the one drawn.
        spannable.setSpan(new CustomTypefaceSpan("sans-serif", this.universalConstants.roboto_light), 0, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new CustomTypefaceSpan("sans-serif", this.universalConstants.roboto_regular), text1.length(), text1.length() + text2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_join_terms_of_use.setText(spannable);

        //Set up the loading animation
        iv_join_loading_footer.setBackgroundResource(R.drawable.loading_footer_anim);
        // Posting defers the start until the view is attached and laid out. An AnimationDrawable
        // started directly in onCreate may not run.
        iv_join_loading_footer.post(new Runnable() {
            @Override
            public void run() {
                // Get the background, which has been compiled to an AnimationDrawable object.
                AnimationDrawable frameAnimation = (AnimationDrawable) iv_join_loading_footer.getBackground();
                // Start the animation (looped playback by default).
                frameAnimation.start();
            }
        });

        /*
            Set all the listeners
         */

        //Listeners for the enter on the password field
        this.et_join_password.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // False by default, so the EditText handles every key that is not enter as usual.
                boolean toReturn = false;

                // If the event is a key event on the "enter" button
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard(v);
                    if(allEditTextFilled()){
                        //Update all the data
                        join();
                    }
                    else{
                        // When validation fails, the enter key is consumed so the field does not
                        // act on it. The warning bar is already showing.
                        toReturn = true;
                    }
                }
                return toReturn;
            }
        });

        // Same path as the enter key: hide the keyboard, validate, then join. join() ignores taps
        // made while a request is pending.
        this.b_join_join.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                if (allEditTextFilled()) {
                    join();
                }
            }
        });

        //Listener to hide the keyboard on all the screen when you click away an editText or button
        findViewById(R.id.rl_join_screen).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
            }
        });

        // Facebook sign-up does not use the form fields. It collects the profile and moves to the
        // Facebook join screen instead.
        this.ll_join_facebook.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before the session opens and is dismissed on every branch
                // below, including failure.
                final LoadingDialog loadingDialog = new LoadingDialog(JoinActivity.this);
                loadingDialog.show();
                // Passing true lets the SDK show its login UI if no session is cached. The email
                // and user_birthday permissions back the profile fields read below. The callback
                // runs for each session state it reports, and only an opened session goes on to
                // fetch the profile.
                Session.openActiveSession(JoinActivity.this, true, Arrays.asList("email", "user_birthday"), new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        if (session.isOpened()) {
                            Log.wtf("Welcome", "Facebook session is opened");
                            // Fetches the signed-in user's profile asynchronously. The callback
                            // receives null on failure.
                            Request.newMeRequest(session, new Request.GraphUserCallback() {
                                @Override
                                public void onCompleted(GraphUser user, Response response) {
                                    if (user != null) {
                                        Log.wtf("Welcome", "Tengo el user");
                                        // The profile goes to the next screen as string extras
                                        // under the keys name, gender, birthday, email and id.
                                        Intent i = new Intent(JoinActivity.this, JoinFacebookActivity.class);
                                        //This Facebook user data to log in with Facebook and register this phone
                                        i.putExtra("name", user.getName());
                                        i.putExtra("gender", user.getProperty("gender").toString());
                                        i.putExtra("birthday", user.getBirthday());
                                        i.putExtra("email", user.getProperty("email").toString());
                                        i.putExtra("id", user.getId());
                                        startActivity(i);
                                        loadingDialog.dismiss();
                                        // Finishing here takes this form off the back stack, so
                                        // back from the Facebook screen does not return to it.
                                        finish();
                                    } else {
                                        Log.wtf("Welcome", "Error al obtener el user");
                                        loadingDialog.dismiss();
                                        // Only a failed profile fetch shows an error dialog. A
                                        // session that does not open just closes the loading
                                        // dialog.
                                        ErrorDialog errorDialog = new ErrorDialog(JoinActivity.this, R.string.error_dialog_title_failed, R.string.welcome_fblogin_button_error);
                                        errorDialog.show();
                                    }
                                }
                            }).executeAsync();
                        } else {
                            // Reached for every reported state that is not opened, so the loading
                            // dialog is dismissed without a message.
                            Log.wtf("Welcome", "Error al obtener la session");
                            loadingDialog.dismiss();
                        }
                    }
                });
            }
        });

        // The two gender rows act as a radio pair: each tap sets the field and swaps both icons,
        // so exactly one shows as selected.
        this.ll_join_sex_male.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = UserDataHolder.GENDER_MALE;
                iv_join_sex_male.setImageResource(R.drawable.join_icon_sex_on);
                iv_join_sex_female.setImageResource(R.drawable.join_icon_sex_off);
            }
        });

        this.ll_join_sex_female.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = UserDataHolder.GENDER_FEMALE;
                iv_join_sex_female.setImageResource(R.drawable.join_icon_sex_on);
                iv_join_sex_male.setImageResource(R.drawable.join_icon_sex_off);
            }
        });

        this.et_join_birthday.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker preset to 24 years before the current date.
                DateDialog dateDialog = new DateDialog(JoinActivity.this, new DateTime().minusYears(24));
                dateDialog.show();
            }
        });

        this.ll_join_terms_of_use.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms screen on top of this one. The form stays in place beneath it.
                Intent i = new Intent(JoinActivity.this, TermsAndConditionsActivity.class);
                startActivity(i);
            }
        });


    }

    private boolean isValidEmail(String target) {
        boolean toReturn = false;
        // The address is trimmed, so surrounding spaces do not fail the check. join() sends and
        // stores the trimmed text too.
        target = target.trim();
        String EMAIL_PATTERN =
                "[A-Z0-9a-z._%+-]+@"
                        + "[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";

        Pattern pattern;
        Matcher matcher;
        try {
            // The pattern is compiled on each call. Any RuntimeException from compiling or
            // matching makes the check return false.
            pattern = Pattern.compile(EMAIL_PATTERN);
            matcher = pattern.matcher(target);
            toReturn = matcher.matches();
        } catch (RuntimeException e) {
            return toReturn;
        }
        return toReturn;
    }

    /**
     * Trims and lowercases with Locale.ROOT, so capital letters are accepted, then rejects the
     * name at the first character missing from the allowed list. For example, "Ann_2" becomes
     * "ann_2" and passes, but "ann-2" fails on the hyphen. An empty string passes, so
     * allEditTextFilled() tests emptiness before calling this.
     */
    private boolean isValidUsername(String text) {
        boolean toReturn = true;
        text = text.trim().toLowerCase(Locale.ROOT);

        //Check all characters
        String posibleChars = "abcdefghijklmn\u00f1opqrstuvwxyz._1234567890";
        for (int i = 0; i < text.length(); i++) {
            // Appending "" turns the char into a String so that String.contains can be used.
            if (!posibleChars.contains(text.charAt(i) + "")) {
                toReturn = false;
                return toReturn;
            }
        }
        return toReturn;
    }

    //Hide keyboard
    private void hideKeyboard(View view) {
        // Any view attached to this window works, because only its window token is used to close
        // the soft keyboard.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    //Join method to login in the app and register the user
    private void join() {
        // A call made while a request is pending does nothing. The flag is cleared before the
        // request is sent. Every error callback sets it back to true. The success path leaves it
        // false, because the screen is replaced.
        if (this.isJoinActive) {
            showLoading(true);
            this.isJoinActive = false;
            // The form sign-up sends an empty Facebook id.
            String fbId = "";
            // Only the email is trimmed before sending. The birthday is sent as the dd-MM-yyyy
            // text written by setNewDate().
            this.rest.join(et_join_mail.getText().toString().trim(), //email
                    et_join_username.getText().toString(), //username
                    et_join_name.getText().toString(), //name
                    gender, // gender
                    et_join_birthday.getText().toString(), //birthday
                    fbId, //facebook id
                    et_join_password.getText().toString(), //password
                    new JoinCallback() {
                        @Override
                        public void done(final int userId) {
                            // Each step runs inside the callback of the previous one, because it
                            // needs that step's result. The new user id feeds addInstallation, and
                            // the push register id and installation id feed the steps after it.
                            JoinActivity.this.rest.registerGCM(new RegisterGCMCallback() {
                                @Override
                                public void done(String registerId) {
                                    JoinActivity.this.rest.addInstallation(registerId, userId, new AddInstallationCallback() {
                                        @Override
                                        public void done(String installationObjectId) {
                                            // Records an opening for the new user, with no
                                            // callback. The local login below does not wait for
                                            // it.
                                            JoinActivity.this.rest.addOpening(userId, installationObjectId);
                                            // Keeps the installation id, the user id and the
                                            // password, read from the field again, as the
                                            // logged-in state.
                                            JoinActivity.this.universalConstants.logIn(installationObjectId, userId, JoinActivity.this.et_join_password.getText().toString());
                                            // New accounts start with kilometres as their distance
                                            // unit.
                                            JoinActivity.this.universalConstants.changeDistanceMetric(UniversalConstants.DISTANCE_KILOMETERS);

                                            //Add this user to the local DB
                                            UserDataHolder udh = new UserDataHolder();
                                            udh.id = userId;
                                            udh.name = JoinActivity.this.et_join_name.getText().toString();
                                            udh.gender = JoinActivity.this.gender;
                                            // Uses the same dd-MM-yyyy layout that setNewDate()
                                            // writes. For example, "05-03-1990" becomes 5 March
                                            // 1990 at midnight local time, stored as Joda's
                                            // ISO-8601 text. If parsing fails, birthDay stays
                                            // unset and the user is still added.
                                            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                                            try {
                                                DateTime date = new DateTime(formatter.parse(JoinActivity.this.et_join_birthday.getText().toString()));
                                                udh.birthDay = date.toString();
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                            udh.username = JoinActivity.this.et_join_username.getText().toString();
                                            // Trimmed the same way as the email sent to the
                                            // server, so the local copy matches it.
                                            udh.mail = JoinActivity.this.et_join_mail.getText().toString().trim();
                                            JoinActivity.this.universalConstants.DB.addUser(udh);

                                            //Start the main activity
                                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                            // CLEAR_TASK with NEW_TASK removes this screen and all
                                            // earlier ones from the task, so no finish() call is
                                            // needed.
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(i);
                                        }

                                        @Override
                                        public void error(String error) {
                                            // Push registration and installation failures end the
                                            // same way: the form is restored, a connection error
                                            // is shown and the join button works again.
                                            Log.wtf("Loading", "" + error);
                                            showLoading(false);
                                            ErrorDialog errorDialog = new ErrorDialog(JoinActivity.this, R.string.error_dialog_title_failed, R.string.join_conexion_error);
                                            errorDialog.show();
                                            JoinActivity.this.isJoinActive = true;
                                        }
                                    });
                                }

                                @Override
                                public void error(String error) {
                                    Log.wtf("Loading", "" + error);
                                    showLoading(false);
                                    ErrorDialog errorDialog = new ErrorDialog(JoinActivity.this, R.string.error_dialog_title_failed, R.string.join_conexion_error);
                                    errorDialog.show();
                                    JoinActivity.this.isJoinActive = true;
                                }
                            });
                        }

                        @Override
                        public void error(int code) {
                            Log.wtf("Loading", "" + code);
                            // A taken username or email brings the form back with a warning under the
                            // matching field. Any other code brings it back with the error dialog.
                            switch (code) {
                                case ResponseCodes.JOIN_USERNAME_ALREADY_REGISTERED:
                                    showLoading(false);
                                    showWarningBar(WARNING_BAR_USERNAME, true, getString(R.string.join_username_already_taken));
                                    JoinActivity.this.isJoinActive = true;
                                    break;
                                case ResponseCodes.JOIN_EMAIL_ALREADY_REGISTERED:
                                    showLoading(false);
                                    showWarningBar(WARNING_BAR_MAIL, true, getString(R.string.join_email_already_taken));
                                    JoinActivity.this.isJoinActive = true;
                                    break;
                                default:
                                    showLoading(false);
                                    ErrorDialog errorDialog = new ErrorDialog(JoinActivity.this, R.string.error_dialog_title_failed, R.string.join_conexion_error);
                                    errorDialog.show();
                                    JoinActivity.this.isJoinActive = true;
                                    break;
                            }
                        }

                        @Override
                        public void error(String error) {
                            // Failures reported as text, rather than as a code, take the generic
                            // error path.
                            Log.wtf("Loading", "" + error);
                            showLoading(false);
                            ErrorDialog errorDialog = new ErrorDialog(JoinActivity.this, R.string.error_dialog_title_failed, R.string.join_conexion_error);
                            errorDialog.show();
                            JoinActivity.this.isJoinActive = true;
                        }
                    }
            );
        }
    }

    //Show and hide the loading view while the app is in the web service and an input is Active
    private void showLoading(boolean show) {
        // The keyboard is closed on both show and hide, so it never covers the loading panel or
        // the restored form.
        hideKeyboard(ll_join_content);
        if (show) {
            ll_join_content.setVisibility(View.INVISIBLE);
            // The icon is given new layout params that keep only horizontal centring, and it is
            // pushed down by the loading top margin while the form is hidden.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, (int) getResources().getDimension(R.dimen.join_loading_icon_margin_top), 0, 0);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rl_join_screen_icon.setLayoutParams(params);
            ll_join_loading_content.setVisibility(View.VISIBLE);
            iv_join_loading_ball.setVisibility(View.VISIBLE);
            // Starts the spin animation. The hide branch calls clearAnimation to stop it.
            iv_join_loading_ball.startAnimation(AnimationUtils.loadAnimation(JoinActivity.this, R.anim.spin_loading_loading));
        } else {
            ll_join_loading_content.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Zero margins put the icon back at the top while the form is visible again.
            params.setMargins(0, 0, 0, 0);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rl_join_screen_icon.setLayoutParams(params);
            iv_join_loading_ball.setVisibility(View.INVISIBLE);
            ll_join_content.setVisibility(View.VISIBLE);
            iv_join_loading_ball.clearAnimation();
        }
    }

    /**
     * Writes a picked date as zero-padded dd-MM-yyyy, the format that join() parses later. For
     * example, 5 March 1990 gives "05-03-1990". It also shows the OK icon on the birthday field,
     * but does not close a birthday warning bar that is already open.
     */
    public void setNewDate(DateTime dateTime) {
        String day, month;
        int monthInt = dateTime.getMonthOfYear();
        int dayInt = dateTime.getDayOfMonth();
        day = "" + dayInt;
        month = "" + monthInt;
        if (dayInt < 10) {
            day = "0" + dayInt;
        }
        if (monthInt < 10) {
            month = "0" + monthInt;
        }
        et_join_birthday.setText(day + "-" + month + "-" + dateTime.getYear());
        iv_join_birthday_warning.setImageResource(R.drawable.join_icon_warning_ok);
        iv_join_birthday_warning.setVisibility(View.VISIBLE);
    }

    /**
     * Checks the fields in screen order and stops at the first failure, so only that field's bar
     * is shown. For example, with a name filled in and an empty birthday, the birthday bar appears
     * and nothing after it is checked. Emptiness is tested on untrimmed text, so a name of only
     * spaces counts as filled. An email of only spaces passes the empty test, then fails
     * isValidEmail after trimming.
     */
    private boolean allEditTextFilled() {
        boolean toReturn = true;
        if (et_join_name.getText().toString().isEmpty()) {
            showWarningBar(WARNING_BAR_NAME, true, getString(R.string.join_no_name));
            toReturn = false;
        } else if (et_join_birthday.getText().toString().isEmpty()) {
            showWarningBar(WARNING_BAR_BIRTHDAY, true, getString(R.string.join_no_birthday));
            toReturn = false;
        } else if (et_join_mail.getText().toString().isEmpty()) {
            showWarningBar(WARNING_BAR_MAIL, true, getString(R.string.join_no_email));
            toReturn = false;
        } else if (!isValidEmail(et_join_mail.getText().toString())) {
            showWarningBar(WARNING_BAR_MAIL, true, getString(R.string.join_invalid_email));
            toReturn = false;
        } else if (et_join_username.getText().toString().isEmpty()) {
            showWarningBar(WARNING_BAR_USERNAME, true, getString(R.string.join_no_username));
            toReturn = false;
        } else if (!isValidUsername(et_join_username.getText().toString())) {
            showWarningBar(WARNING_BAR_USERNAME, true, getString(R.string.join_invalid_username));
            toReturn = false;
        } else if (et_join_password.getText().toString().isEmpty()) {
            showWarningBar(WARNING_BAR_PASSWORD, true, getString(R.string.join_no_password));
            toReturn = false;
        }

        return toReturn;
    }

    /**
     * With show true, it shows the chosen field's bar and warning icon, sets the message and hides
     * the other four bars and icons. With show false, it hides only the chosen field's bar and
     * icon. The text is ignored in that case.
     */
    private void showWarningBar(int id, boolean show, String text) {
        switch (id) {
            case WARNING_BAR_MAIL:
                if (show) {
                    rl_join_mail_warning_bar.setVisibility(View.VISIBLE);
                    iv_join_mail_warning.setVisibility(View.VISIBLE);
                    iv_join_mail_warning.setImageResource(R.drawable.join_icon_warning);
                    // Asks the field's row to lay out again after the bar's visibility changes.
                    rl_join_mail.requestLayout();
                    tv_join_mail_warning_bar_text.setText(text);
                    //Cerrar los other bar
                    rl_join_name_warning_bar.setVisibility(View.GONE);
                    iv_join_name_warning.setVisibility(View.INVISIBLE);
                    rl_join_birthday_warning_bar.setVisibility(View.GONE);
                    iv_join_birthday_warning.setVisibility(View.INVISIBLE);
                    rl_join_username_warning_bar.setVisibility(View.GONE);
                    iv_join_username_warning.setVisibility(View.INVISIBLE);
                    rl_join_password_warning_bar.setVisibility(View.GONE);
                    iv_join_password_warning.setVisibility(View.INVISIBLE);
                } else {
                    // GONE lets the bar give up its space. The icon is only made INVISIBLE, so it
                    // keeps its place in the row.
                    rl_join_mail_warning_bar.setVisibility(View.GONE);
                    iv_join_mail_warning.setVisibility(View.INVISIBLE);
                    rl_join_mail.requestLayout();
                }
                break;
            case WARNING_BAR_USERNAME:
                if (show) {
                    rl_join_username_warning_bar.setVisibility(View.VISIBLE);
                    iv_join_username_warning.setVisibility(View.VISIBLE);
                    iv_join_username_warning.setImageResource(R.drawable.join_icon_warning);
                    rl_join_username.requestLayout();
                    tv_join_username_warning_bar_text.setText(text);
                    //Cerrar los other bar
                    rl_join_mail_warning_bar.setVisibility(View.GONE);
                    iv_join_mail_warning.setVisibility(View.INVISIBLE);
                    rl_join_birthday_warning_bar.setVisibility(View.GONE);
                    iv_join_birthday_warning.setVisibility(View.INVISIBLE);
                    rl_join_name_warning_bar.setVisibility(View.GONE);
                    iv_join_name_warning.setVisibility(View.INVISIBLE);
                    rl_join_password_warning_bar.setVisibility(View.GONE);
                    iv_join_password_warning.setVisibility(View.INVISIBLE);
                } else {
                    rl_join_username_warning_bar.setVisibility(View.GONE);
                    iv_join_username_warning.setVisibility(View.INVISIBLE);
                    rl_join_username.requestLayout();
                }
                break;
            case WARNING_BAR_NAME:
                if (show) {
                    rl_join_name_warning_bar.setVisibility(View.VISIBLE);
                    iv_join_name_warning.setVisibility(View.VISIBLE);
                    iv_join_name_warning.setImageResource(R.drawable.join_icon_warning);
                    rl_join_name.requestLayout();
                    tv_join_name_warning_bar_text.setText(text);
                    //Cerrar los other bar
                    rl_join_mail_warning_bar.setVisibility(View.GONE);
                    iv_join_mail_warning.setVisibility(View.INVISIBLE);
                    rl_join_birthday_warning_bar.setVisibility(View.GONE);
                    iv_join_birthday_warning.setVisibility(View.INVISIBLE);
                    rl_join_username_warning_bar.setVisibility(View.GONE);
                    iv_join_username_warning.setVisibility(View.INVISIBLE);
                    rl_join_password_warning_bar.setVisibility(View.GONE);
                    iv_join_password_warning.setVisibility(View.INVISIBLE);
                } else {
                    rl_join_name_warning_bar.setVisibility(View.GONE);
                    iv_join_name_warning.setVisibility(View.INVISIBLE);
                    rl_join_name.requestLayout();
                }
                break;
            case WARNING_BAR_BIRTHDAY:
                if (show) {
                    rl_join_birthday_warning_bar.setVisibility(View.VISIBLE);
                    iv_join_birthday_warning.setVisibility(View.VISIBLE);
                    iv_join_birthday_warning.setImageResource(R.drawable.join_icon_warning);
                    rl_join_birthday.requestLayout();
                    tv_join_birthday_warning_bar_text.setText(text);
                    //Cerrar los other bar
                    rl_join_mail_warning_bar.setVisibility(View.GONE);
                    iv_join_mail_warning.setVisibility(View.INVISIBLE);
                    rl_join_username_warning_bar.setVisibility(View.GONE);
                    iv_join_username_warning.setVisibility(View.INVISIBLE);
                    rl_join_name_warning_bar.setVisibility(View.GONE);
                    iv_join_name_warning.setVisibility(View.INVISIBLE);
                    rl_join_password_warning_bar.setVisibility(View.GONE);
                    iv_join_password_warning.setVisibility(View.INVISIBLE);
                } else {
                    rl_join_birthday_warning_bar.setVisibility(View.GONE);
                    iv_join_birthday_warning.setVisibility(View.INVISIBLE);
                    rl_join_birthday.requestLayout();
                }
                break;
            case WARNING_BAR_PASSWORD:
                if (show) {
                    rl_join_password_warning_bar.setVisibility(View.VISIBLE);
                    iv_join_password_warning.setVisibility(View.VISIBLE);
                    iv_join_password_warning.setImageResource(R.drawable.join_icon_warning);
                    rl_join_password.requestLayout();
                    tv_join_password_warning_bar_text.setText(text);
                    //Cerrar los other bar
                    rl_join_mail_warning_bar.setVisibility(View.GONE);
                    iv_join_mail_warning.setVisibility(View.INVISIBLE);
                    rl_join_birthday_warning_bar.setVisibility(View.GONE);
                    iv_join_birthday_warning.setVisibility(View.INVISIBLE);
                    rl_join_name_warning_bar.setVisibility(View.GONE);
                    iv_join_name_warning.setVisibility(View.INVISIBLE);
                    rl_join_username_warning_bar.setVisibility(View.GONE);
                    iv_join_username_warning.setVisibility(View.INVISIBLE);
                } else {
                    rl_join_password_warning_bar.setVisibility(View.GONE);
                    iv_join_password_warning.setVisibility(View.INVISIBLE);
                    rl_join_password.requestLayout();
                }
                break;
            default:
                break;
        }

    }

    /**
     * A TypefaceSpan that paints with a given Typeface object instead of looking a font up by
     * family name. It is used for the two-weight terms text.
     */
    public class CustomTypefaceSpan extends TypefaceSpan {
        private final Typeface newType;

        public CustomTypefaceSpan(String family, Typeface type) {
            super(family);
            newType = type;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Both the drawing and the measuring hooks apply the same typeface, so the measured
            // width matches what is drawn.
            applyCustomTypeFace(ds, newType);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyCustomTypeFace(paint, newType);
        }

        /**
         * Sets the new typeface and fakes any style the old paint had that the new face lacks. For
         * example, with an old style of BOLD_ITALIC (3) and a new face of BOLD (1), fake = 3 & ~1
         * = 2, so only a skew is added. With a NORMAL new face, both fake bold and the skew are
         * applied.
         */
        private void applyCustomTypeFace(Paint paint, Typeface tf) {
            int oldStyle;
            Typeface old = paint.getTypeface();
            // A paint with no typeface is treated as style 0, so nothing is faked.
            if (old == null) {
                oldStyle = 0;
            } else {
                oldStyle = old.getStyle();
            }

            int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                // A negative horizontal skew slants the glyphs to imitate italic.
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }
}
