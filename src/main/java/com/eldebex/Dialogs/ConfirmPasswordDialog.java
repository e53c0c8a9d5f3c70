/*
 * Collects the current password to confirm an account change (new mail and/or new password) and
 * sends it to the REST singleton. The constructor stores the current mail and the requested
 * values. onCreate loads the layout, fetches the UniversalConstants and REST singletons, then
 * wires the buttons. OK or Enter hides the keyboard and calls setChanges, which shows a
 * LoadingDialog while the request runs. Each callback outcome shows an ErrorDialog with a matching
 * message, closes the loading dialog and closes this dialog; success also sends a back press to
 * the hosting ProfileActivity.
 */
package com.eldebex.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.eldebex.Other.UniversalConstants;
import com.eldebex.Profile.ProfileActivity;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.ChangeDatasCallback;
import com.eldebex.REST_API.REST;
import com.eldebex.REST_API.ResponseCodes;

public class ConfirmPasswordDialog extends Dialog{

    private Context context;
    private EditText passwordInput;

    /**
     * mail identifies the account as it is now; newMail and newPassword are only forwarded to
     * changeDatas, in that order, alongside the typed password.
     */
    private String mail, newPassword, newMail;

    /**
     * Both are assigned in onCreate rather than the constructor, so they stay null until the
     * dialog is first shown.
     */
    UniversalConstants universalConstants;
    REST rest;

    public ConfirmPasswordDialog(Context context, String mail, String newMail, String newPassword) {
        super(context);

        this.context = context;
        this.mail = mail;
        this.newPassword = newPassword;
        this.newMail = newMail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_confirm_password);

        // The singletons must be fetched before assignLayouts, which reads typefaces from
        // universalConstants.
        universalConstants = UniversalConstants.getInstance();
        rest = REST.getInstance();
        assignLayouts();
    }

    private void assignLayouts() {
        TextView title = (TextView) findViewById(R.id.tv_dialog_confirm_password_title);
        TextView subTitle = (TextView) findViewById(R.id.tv_dialog_confirm_password_subtitle);
        passwordInput = (EditText) findViewById(R.id.et_dialog_confirm_password_password);
        Button cancel = (Button) findViewById(R.id.b_dialog_confirm_password_button_cancel);
        Button ok = (Button) findViewById(R.id.b_dialog_confirm_password_button_ok);

        title.setTypeface(universalConstants.roboto_regular);
        subTitle.setTypeface(universalConstants.roboto_regular);
        passwordInput.setTypeface(universalConstants.roboto_light);
        cancel.setTypeface(universalConstants.roboto_regular);
        ok.setTypeface(universalConstants.roboto_medium);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before the request so the loading dialog and any result
                // dialog are not covered by it.
                hideKeyboard(view);
                setChanges();
            }
        });

        passwordInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Returning true consumes Enter, down and up, so the field never receives it; the
                // change is sent once, on the key down. Other keys pass through to the EditText.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        hideKeyboard(view);
                        setChanges();
                    }
                    return true;
                }

                return false;
            }
        });
    }

    private void setChanges() {
        // Declared final so the anonymous callback below can dismiss it once a result arrives.
        final LoadingDialog loading = new LoadingDialog(context);
        loading.show();

        // The password is read from the field at the moment of the call, and the stored REST token
        // is sent with it.
        rest.changeDatas(mail, passwordInput.getText().toString(), universalConstants.getRestToken(), newMail, newPassword, new ChangeDatasCallback() {
            @Override
            public void done() {
                ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_ok, R.string.settings_changes_succesfully_updated);
                errorDialog.show();

                ((ProfileActivity) context).onBackPressed();

                loading.dismiss();
                dismiss();
            }

            @Override
            public void error(String e) {
                Log.wtf("ChangePasswordDialog", "Error al cambiar datos, error: " + e);
                ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed, R.string.join_conexion_error);
                errorDialog.show();

                loading.dismiss();
                dismiss();
            }

            @Override
            public void error(int code) {
                Log.wtf("ChangePasswordDialog", "Error al cambiar datos, error: " + code);
                // Only this code yields the incorrect-password message, letting the user retype it
                // in a new dialog.
                if (code == ResponseCodes.CHANGE_PASSWORD_INCORRECT_PASSWORD) {
                    ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed, R.string.login_incorrect_password);
                    errorDialog.show();
                } else {
                    // Any other code is reported as a connection error.
                    ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed, R.string.join_conexion_error);
                    errorDialog.show();
                }

                loading.dismiss();
                dismiss();
            }
        });
    }

    private void hideKeyboard(View v){
        InputMethodManager imm =(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
