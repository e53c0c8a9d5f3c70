/*
 * Shows a portrait screen where the user enters an email address to request a password reset.
 * onCreate loads the layout and shared fonts, then assignLayouts binds the views and routes both
 * the Enter key and the button to sendEmail. sendEmail checks the address locally, then passes the
 * trimmed text to the REST client. Its callback updates the button, shows a result dialog and
 * dismisses the loading dialog.
 */
package com.eldebex.Login_Join;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldebex.Dialogs.ErrorDialog;
import com.eldebex.Dialogs.LoadingDialog;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.ForgotPasswordCallback;
import com.eldebex.REST_API.REST;
import com.eldebex.REST_API.ResponseCodes;

public class ForgotPasswordActivity extends Activity 

{
	private UniversalConstants universalConstants; 
	private REST rest;
				
	private TextView tv_forgot_password_text;                     
	private EditText et_forgot_password_mail; 					                 
	private RelativeLayout rl_forgot_password_button;                 
	private TextView tv_forgot_password_button_text;     
	private ImageView iv_forgot_password_button_check; 


@Override 
protected void onCreate(Bundle savedInstanceState)                                 
{
super.onCreate(savedInstanceState);
	// Must run before setContentView, otherwise Android throws when the window feature is
	// requested.
	requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // portrait orientation
	setContentView(R.layout.forgot_password_screen);
	
	// The fonts applied in assignLayouts come from this instance, so it has to exist before that
	// call.
	universalConstants = UniversalConstants.createInstance(this);
	rest = REST.getInstance();

	assignLayouts();
} 

private void assignLayouts()
{
tv_forgot_password_text                    = (TextView)findViewById(R.id.tv_forgot_password_text);                    
et_forgot_password_mail                    = (EditText)findViewById(R.id.et_forgot_password_mail); 					                
rl_forgot_password_button                  = (RelativeLayout)findViewById(R.id.rl_forgot_password_button);                
tv_forgot_password_button_text             = (TextView)findViewById(R.id.tv_forgot_password_button_text);    
iv_forgot_password_button_check            = (ImageView)findViewById(R.id.iv_forgot_password_button_check);


tv_forgot_password_text.setTypeface(universalConstants.roboto_light);
et_forgot_password_mail.setTypeface(universalConstants.roboto_light);
tv_forgot_password_button_text.setTypeface(universalConstants.roboto_light);


// hide keyboard when clicked out of edittext
findViewById(R.id.rl_forgot_password).setOnClickListener(
		new View.OnClickListener()
		{
			@Override
			public void onClick(View v)                      
			{
			// Passes the tapped background view; its window token is the one the keyboard is
			// hidden from.
			hideKeyboard(v);
			}
		});
			

// send the email on enter
et_forgot_password_mail.setOnKeyListener(new View.OnKeyListener()
{
@Override
public boolean onKey(View v, int keyCode, KeyEvent event)                           
{
	boolean out = false;
	
    // Enter sends the email once, on the key down; both of its events are consumed, so the field
    // never receives a newline.
    if (keyCode == KeyEvent.KEYCODE_ENTER) 
    {
    	if (event.getAction() == KeyEvent.ACTION_DOWN)
  			sendEmail();
    	
    	out = true;
    }

    // Other keys return false, so the EditText still handles them as normal typing.
    return out;                        
}
});


rl_forgot_password_button.setOnClickListener(new View.OnClickListener()
{
@Override 
public void onClick(View v)                            
{


	sendEmail();	
	
}
});
															
}

private void hideKeyboard(View v)
{
	// HIDE_NOT_ALWAYS leaves a keyboard that was opened with SHOW_FORCED on screen.
	InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
}

private boolean isValidEmail(String email) {
	email = email.trim();
	
	if (   email.contains("@")
		&& !email.contains(" ") 
		&& email.contains(".")
		&& !email.startsWith("@")
		&& !email.endsWith("@")
	    && !email.endsWith(".") )
		return true;
	else
		return false;

}

private void sendEmail()  {
	
	// Shown first. Each validation failure below dismisses it before returning, and the callbacks
	// dismiss it on the outcomes they handle.
	final LoadingDialog loading = new LoadingDialog(this);
	loading.show();
	// The empty check uses the untrimmed text, so input of only spaces skips this dialog.
	// isValidEmail then trims it to an empty string, which has no "@", and the invalid-email
	// dialog shows instead.
	if (et_forgot_password_mail.getText().toString().isEmpty()) {
		ErrorDialog errorDialog = new ErrorDialog(this, R.string.error_dialog_title_failed, R.string.join_no_email);
		errorDialog.show();
		loading.dismiss();

		return;
	}
	if (!isValidEmail(et_forgot_password_mail.getText().toString())) {
		ErrorDialog errorDialog = new ErrorDialog(this, R.string.error_dialog_title_failed, R.string.join_invalid_email);
		errorDialog.show();
		loading.dismiss();
		
		return;
	}
	
	// The trimmed address is sent, so surrounding spaces that passed validation never reach the
	// server.
	rest.forgotPassword(et_forgot_password_mail.getText().toString().trim(),
			new ForgotPasswordCallback() {
				
				@Override
				public void done() {
					iv_forgot_password_button_check.setVisibility(View.VISIBLE);
					tv_forgot_password_button_text.setText(R.string.forgot_password_sent);
					ErrorDialog errorDialog = new ErrorDialog(ForgotPasswordActivity.this, R.string.error_dialog_title_ok, R.string.forgot_password_check_email);
					errorDialog.show();
					// Disabling the button stops repeat requests by click after success.
					rl_forgot_password_button.setClickable(false);
					loading.dismiss();
				}      

				@Override
				public void error(int error) {
					// An unknown email is reported; an earlier request is handled as sent
					switch (error) {
						case ResponseCodes.FORGOT_PASSWORD_USER_DOESNT_EXISTS:
							ErrorDialog errorDialog = new ErrorDialog(ForgotPasswordActivity.this, R.string.error_dialog_title_failed, R.string.forgot_password_email_doesnt_exits);
							errorDialog.show();
							loading.dismiss();
							Log.wtf("ForgotPassword", "" + error);
							break;
					// Treated the same as done(): the user is told to check their email and the
					// button is locked.
					case ResponseCodes.FORGOT_PASSWORD_PASSWORD_ALREADY_REQUESTED:
						iv_forgot_password_button_check.setVisibility(View.VISIBLE);
						tv_forgot_password_button_text.setText(R.string.forgot_password_sent);
						ErrorDialog errorDialog2 = new ErrorDialog(ForgotPasswordActivity.this, R.string.error_dialog_title_ok, R.string.forgot_password_check_email);
						errorDialog2.show();
						rl_forgot_password_button.setClickable(false);
						loading.dismiss();
						break;
					}
					
				}

				@Override
				public void error(String error) {
					// The text is only logged; the user sees the fixed connection-error message.
					ErrorDialog errorDialog = new ErrorDialog(ForgotPasswordActivity.this, R.string.error_dialog_title_failed, R.string.forgot_password_email_conexion_error);
					errorDialog.show();
					loading.dismiss();
					Log.wtf("ForgotPassword", error);
				}
			});
}

}
