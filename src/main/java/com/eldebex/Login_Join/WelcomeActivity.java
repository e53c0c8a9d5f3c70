/*
 * Entry screen that either sends an already logged-in user on to MainActivity or offers login,
 * join and Facebook sign-up. onCreate creates the shared REST and UniversalConstants instances and
 * checks the stored login. When logged in, it records an opening, and if no GCM registration id is
 * stored it registers with GCM and sends an installation before the local DB is cleared and
 * MainActivity starts. The Facebook button opens a session, fetches the user and hands the profile
 * fields to JoinFacebookActivity. onActivityResult passes login results back to the active session
 * so that flow can finish.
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
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Request.GraphUserCallback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.eldebex.Dialogs.ErrorDialog;
import com.eldebex.Dialogs.LoadingDialog;
import com.eldebex.Main.MainActivity;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.PushGCM.RegisterGCMCallback;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.AddInstallationCallback;
import com.eldebex.REST_API.REST;

import java.util.Arrays;

public class WelcomeActivity extends Activity {

	private TextView tv_welcome_text;
	private Button b_welcome_login;
	private Button b_welcome_join;
	private Button b_welcome_fb;

	private UniversalConstants universalConstants;
	private REST rest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.welcome_screen);

		// Both shared objects are created here, bound to this activity; MainActivity later reads
		// them back through getInstance instead of creating them.
		rest = REST.createInstance(this);
		universalConstants = UniversalConstants.createInstance(WelcomeActivity.this);

		if (universalConstants.isLogged()) {
			rest.addOpening(universalConstants.getUserId(), universalConstants.getRestToken());
			if (universalConstants.getRegId().isEmpty()) {
				// No GCM registration yet: register, then send the installation before going to main
				rest.registerGCM(new RegisterGCMCallback() {

					@Override
					public void done(String regId) {
						rest.addInstallation(universalConstants.getRegId(), universalConstants.getUserId(), new AddInstallationCallback() {

							@Override
							public void done(String token) {
								// The token returned by the installation replaces the stored REST
								// token, so later calls from MainActivity use it.
								universalConstants.DB.cleanDB();
								universalConstants.changeToken(token);
								Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
								startActivity(intent);
								finish();
							}

							@Override
							public void error(String message) {
								// On either error the user stays on this screen with its buttons
								// and the connection error, and nothing is retried.
								Log.wtf("Welcome", "error: " + message);
								ErrorDialog errorDialog = new ErrorDialog(WelcomeActivity.this, R.string.error_dialog_title_failed, R.string.join_conexion_error);
								errorDialog.show();
							}
						});
					}

					@Override
					public void error(String message) {
						Log.wtf("Welcome", "error: " + message);
						ErrorDialog errorDialog = new ErrorDialog(WelcomeActivity.this, R.string.error_dialog_title_failed, R.string.join_conexion_error);
						errorDialog.show();
					}
				});
			} else {
				// With a registration id already stored, the GCM and installation calls are
				// skipped and the stored token is kept.
				universalConstants.DB.cleanDB();
				Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		}
		// This runs even when a logged-in user is being forwarded, so the buttons are wired in
		// every case, including while the callbacks above are still pending after an error.
		assignLayouts();
	}

	private void assignLayouts() {
		tv_welcome_text = (TextView) findViewById(R.id.tv_welcome_text);
		b_welcome_login = (Button) findViewById(R.id.b_welcome_login);
		b_welcome_join = (Button) findViewById(R.id.b_welcome_join);
		b_welcome_fb = (Button) findViewById(R.id.b_welcome_fb);

		tv_welcome_text.setTypeface(universalConstants.roboto_light);
		b_welcome_login.setTypeface(universalConstants.roboto_light);
		b_welcome_join.setTypeface(universalConstants.roboto_light);
		b_welcome_fb.setTypeface(universalConstants.roboto_light);

		b_welcome_login.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
				startActivity(intent);
			}
		});
		b_welcome_join.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WelcomeActivity.this, JoinActivity.class);
				startActivity(intent);
			}
		});
		b_welcome_fb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				final LoadingDialog loading = new LoadingDialog(WelcomeActivity.this);
				loading.show();
				// Asks for the email and birthday permissions; passing true lets the SDK show its
				// login UI, whose result arrives through onActivityResult below.
				Session.openActiveSession(WelcomeActivity.this, true, Arrays.asList("email", "user_birthday"), new StatusCallback() {
					@Override
					public void call(final Session session, SessionState state, Exception exception) {
						// If the session is not opened, the loading dialog is only dismissed and
						// no error dialog is shown, unlike a failed user fetch.
						if (session.isOpened()) {
							Log.wtf("Welcome", "Facebook session is opened");
							Request.newMeRequest(session, new GraphUserCallback() {
								@Override
								public void onCompleted(GraphUser user, Response response) {
									if (user != null) {
										Log.wtf("Welcome", "Tengo el user");
										// Name, gender, birthday, email and id go to
										// JoinFacebookActivity as string extras under these keys;
										// this screen is not finished and stays behind it.
										Intent intent = new Intent(WelcomeActivity.this, JoinFacebookActivity.class);
										intent.putExtra("name", user.getName());
										intent.putExtra("gender", user.getProperty("gender").toString());
										intent.putExtra("birthday", user.getBirthday());
										intent.putExtra("email", user.getProperty("email").toString());
										intent.putExtra("id", user.getId());
										startActivity(intent);
										loading.dismiss();
									} else {
										Log.wtf("Welcome", "Error al obtener el user");
										loading.dismiss();
										ErrorDialog errorDialog = new ErrorDialog(WelcomeActivity.this, R.string.error_dialog_title_failed, R.string.welcome_fblogin_button_error);
										errorDialog.show();
									}
								}
							}).executeAsync();
						} else {
							Log.wtf("Welcome", "Error al obtener la session");
							loading.dismiss();
						}
					}
				});
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook login UI returns its result to this activity, and forwarding it lets the
		// session open and the status callback above run.
		Session.getActiveSession().onActivityResult(WelcomeActivity.this, requestCode, resultCode, data);
	}

}
