/*
 * Shows the settings screen of the profile activity: the stored mail, a placeholder password, a
 * kilometers or miles choice, social and logout buttons, and a link to the terms. onCreateView
 * loads the user's profile from the local database, and assignLayouts then wires every view. The
 * listeners keep the pending metric and a password-touched flag in fields, and nothing is written
 * until Save. On Save the metric is committed first. The mail and password are then checked,
 * leading to an error dialog, a ConfirmPasswordDialog for the account change, or a return to the
 * previous screen.
 */
package com.eldebex.Profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldebex.Dialogs.ConfirmPasswordDialog;
import com.eldebex.Dialogs.ErrorDialog;
import com.eldebex.Holders.UserDataHolder;
import com.eldebex.Login_Join.TermsAndConditionsActivity;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;
import com.eldebex.REST_API.REST;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Must be hosted by a ProfileActivity, since onAttach casts its host and the listeners call its
 * Facebook, finish and back methods.
 */
public class ProfileSettingsFragment extends Fragment {

    // General variables
    private View view;
    /**
     * The host activity, used for inflating, dialogs, system services, starting the terms screen
     * and the Facebook and back actions.
     */
    private ProfileActivity context;
    private UniversalConstants universalConstants;
    private REST rest;

    // Other variables
    private int distanceMetrics;
    /**
     * Raised by any touch on the password field. Until then the field holds only placeholder text,
     * so Save ignores its content.
     */
    private boolean passwordChanged = false;
    /**
     * Profile snapshot read once in onCreateView. Save decides whether the mail changed by
     * comparing against this copy, not a fresh read.
     */
    private UserDataHolder udh;

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the host is not a ProfileActivity. This runs before
        // onCreateView, which inflates with the stored host.
        context = (ProfileActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = LayoutInflater.from(context).inflate(R.layout.profile_settings_screen, null);
        universalConstants = UniversalConstants.getInstance();
        rest = REST.getInstance();

        // Looks up the logged-in user's profile; its mail fills the mail field and is the baseline
        // for the Save comparison.
        udh = universalConstants.DB.getProfile(universalConstants.getUserId());
        // This is only a default, since assignLayouts overwrites it from the stored metric. This
        // screen only ever writes kilometers or miles.
        distanceMetrics = UniversalConstants.DISTANCE_KILOMETERS;
        // Must come after the three assignments above, because it reads view, universalConstants
        // and udh.
        assignLayouts();
        return view;
    }

    private void assignLayouts() {

        // Assignments
        final EditText mail = (EditText) view.findViewById(R.id.et_settings_mail);
        final EditText password = (EditText) view.findViewById(R.id.et_settings_password);
        LinearLayout changeKilometers = (LinearLayout) view.findViewById(R.id.ll_settings_kilometers);
        final ImageView kilometersIcon = (ImageView) view.findViewById(R.id.iv_settings_kilometers_icon);
        TextView kilometersText = (TextView) view.findViewById(R.id.tv_settings_kilometers_text);
        LinearLayout changeMiles = (LinearLayout) view.findViewById(R.id.ll_settings_miles);
        final ImageView milesIcon = (ImageView) view.findViewById(R.id.iv_settings_miles_icon);
        TextView milesText = (TextView) view.findViewById(R.id.tv_settings_miles_text);
        TextView facebookText = (TextView) view.findViewById(R.id.tv_settings_facebook_text);
        Button buttonFacebookInvite = (Button) view.findViewById(R.id.b_settings_facebook_invite);
        Button buttonFacebookShare = (Button) view.findViewById(R.id.b_settings_facebook_share);
        Button buttonLogout = (Button) view.findViewById(R.id.b_settings_logout);
        TextView termsAndConditions = (TextView) view.findViewById(R.id.tv_settings_terms_and_conditions);
        Button buttonCancel = (Button) view.findViewById(R.id.b_settings_cancel);
        Button buttonSave = (Button) view.findViewById(R.id.b_settings_save);
        ImageView restoreMail = (ImageView) view.findViewById(R.id.iv_settings_mail_restore);
        ImageView restorePassword = (ImageView) view.findViewById(R.id.iv_settings_password_restore);

        // Apply proper fonts
        mail.setTypeface(universalConstants.roboto_light);
        password.setTypeface(universalConstants.roboto_light);
        kilometersText.setTypeface(universalConstants.roboto_light);
        milesText.setTypeface(universalConstants.roboto_light);
        facebookText.setTypeface(universalConstants.roboto_regular);
        buttonFacebookInvite.setTypeface(universalConstants.roboto_regular);
        buttonFacebookShare.setTypeface(universalConstants.roboto_regular);
        buttonLogout.setTypeface(universalConstants.roboto_regular);
        termsAndConditions.setTypeface(universalConstants.roboto_regular);
        buttonCancel.setTypeface(universalConstants.roboto_regular);
        buttonSave.setTypeface(universalConstants.roboto_regular);

        // Complete email and password (fixed)
        mail.setText(udh.mail);
        // A fixed placeholder, not the stored password. The touch listener clears it and raises
        // passwordChanged before the user can type anything.
        password.setText("password");

        // Set default distance metrics and set the correct icons
        if (universalConstants.getDistanceMetric() == UniversalConstants.DISTANCE_KILOMETERS) {
            distanceMetrics = UniversalConstants.DISTANCE_KILOMETERS;
            kilometersIcon.setImageResource(R.drawable.edit_profile_icon_check_on);
            milesIcon.setImageResource(R.drawable.edit_profile_icon_check_off);
        }
        else {
            distanceMetrics = UniversalConstants.DISTANCE_MILES;
            kilometersIcon.setImageResource(R.drawable.edit_profile_icon_check_off);
            milesIcon.setImageResource(R.drawable.edit_profile_icon_check_on);
        }

        // Event Listeners
        changeKilometers.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the pending choice and the icons change here; the stored metric is
                        // written on Save.
                        distanceMetrics = UniversalConstants.DISTANCE_KILOMETERS;
                        kilometersIcon.setImageResource(R.drawable.edit_profile_icon_check_on);
                        milesIcon.setImageResource(R.drawable.edit_profile_icon_check_off);
                    }
                }
        );

        changeMiles.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        distanceMetrics = UniversalConstants.DISTANCE_MILES;
                        kilometersIcon.setImageResource(R.drawable.edit_profile_icon_check_off);
                        milesIcon.setImageResource(R.drawable.edit_profile_icon_check_on);
                    }
                }
        );

        restoreMail.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the mail makes it differ from a non-empty udh.mail, so Save
                        // then reports the empty mail instead of keeping the old one.
                        mail.setText("");
                    }
                }
        );

        restorePassword.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the text without raising passwordChanged. If the field was never
                        // touched, Save still treats the password as unchanged.
                        password.setText("");
                    }
                }
        );

        password.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Runs for every motion event of a touch, so each new press wipes whatever
                        // was typed so far. Returning false lets the EditText still take focus and
                        // place the cursor.
                        password.setText("");
                        passwordChanged = true;
                        return false;
                    }
                }
        );

        buttonLogout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logs out through the main activity, then closes this profile activity.
                        universalConstants.mainActivity.logOut();
                        context.finish();
                    }
                }
        );

        mail.setOnKeyListener(
                new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean retVal = false;
                        // The key action is not checked, so both the press and the release of
                        // Enter move focus and are consumed. Returning true keeps Enter from
                        // reaching the field.
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            password.requestFocus();
                            retVal = true;
                        }

                        return retVal;
                    }
                }
        );

        password.setOnKeyListener(
                new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean retVal = false;
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            // Enter in the password field only closes the keyboard; it does not
                            // trigger Save.
                            hideKeyboard(v);
                            retVal = true;
                        }

                        return retVal;
                    }
                }
        );

        buttonFacebookShare.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.shareUnightOnFacebook();
                    }
                }
        );

        buttonFacebookInvite.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.inviteFacebookFriends();
                    }
                }
        );

        buttonCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaves without saving, because the pending metric and the text edits
                        // live only in this fragment.
                        context.onBackPressed();
                    }
                }
        );

        buttonSave.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean distanceChanged = false;

                        // Update distances display
                        if(universalConstants.getDistanceMetric() != distanceMetrics) {
                            distanceChanged = true;
                            universalConstants.changeDistanceMetric(distanceMetrics);
                        }

                        String newMail = mail.getText().toString().trim();
                        String newPassword = password.getText().toString();
                        // Re-read from the database at Save time and passed to the dialog as the
                        // account's current mail, while the branch choice uses the udh snapshot.
                        String currentMail = universalConstants.DB.getProfile(universalConstants.getUserId()).mail;
                        if(udh.mail.equals(newMail)) { // Email is the same
                            if(passwordChanged) { // Password has changed
                                // A password field that was touched and left empty is refused
                                // rather than sent.
                                if(newPassword.isEmpty()) { // No password
                                    ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed,
                                            R.string.join_no_password);
                                    errorDialog.show();
                                }
                                else {
                                    // In this branch newMail equals the stored mail, so the dialog
                                    // gets the same mail twice along with the new password.
                                    ConfirmPasswordDialog passwordDialog = new ConfirmPasswordDialog(context,
                                            currentMail, newMail, newPassword);
                                    passwordDialog.show();
                                }
                            }
                            else {
                                // With the mail and password unchanged, only the metric can have
                                // changed. The success dialog shows just for that, and the screen
                                // closes either way.
                                if (distanceChanged) {
                                    ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_ok,
                                            R.string.settings_changes_succesfully_updated);
                                    errorDialog.show();
                                }

                                context.onBackPressed();
                            }
                        }
                        else { // Email has changed. Needs to ask for password
                            // A new mail is checked for emptiness and then for format before any
                            // password is asked for.
                            if(newMail.isEmpty()) { // No email
                                ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed,
                                        R.string.join_no_email);
                                errorDialog.show();
                            }
                            else {
                                if (!isValidEmail(newMail)) { // Invalid email
                                    ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed,
                                            R.string.join_invalid_email);
                                    errorDialog.show();
                                }
                                else {
                                    // An untouched password field passes an empty new password,
                                    // since its text is only the placeholder.
                                    ConfirmPasswordDialog passwordDialog = new ConfirmPasswordDialog(context,
                                            currentMail, newMail, passwordChanged ? newPassword : "");
                                    passwordDialog.show();
                                }
                            }
                        }
                    }
                }
        );

        termsAndConditions.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opens the terms screen on top of the profile activity.
                        Intent intent = new Intent(context, TermsAndConditionsActivity.class);
                        startActivity(intent);
                    }
                }
        );
    }

    private void hideKeyboard(View v) {
        // HIDE_NOT_ALWAYS hides the keyboard unless it was opened with SHOW_FORCED.
        InputMethodManager in = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private boolean isValidEmail(String mail) {
        // Trimmed here as well, so surrounding spaces never fail the match.
        String strippedMail = mail.trim();

        boolean isValid;
        String expression = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";
        Pattern pattern = null;
        Matcher matcher = null;
        try {
            pattern = Pattern.compile(expression);
            matcher = pattern.matcher(strippedMail);
            isValid = matcher.matches();
        }
        catch(RuntimeException e) {
            isValid = false;
        }
        return isValid;
    }
}
