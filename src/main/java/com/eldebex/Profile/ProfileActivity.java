/*
 * Hosts the profile screen, swapping a main, edit or settings fragment in one container and
 * keeping the action bar title and the settings menu item in step with the fragment shown.
 * onCreate reads the profile type from the launching Intent, and that type, with the showSettings
 * flag, decides whether the settings item is visible each time the menu is rebuilt. Each switch
 * method retitles the bar, sets the flag and calls invalidateOptionsMenu so that
 * onCreateOptionsMenu runs again. Two Facebook flows open a session, wait for a /me request to
 * finish, and then show a requests or feed WebDialog behind a loading dialog.
 */
package com.eldebex.Profile;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.eldebex.Dialogs.ErrorDialog;
import com.eldebex.Dialogs.LoadingDialog;
import com.eldebex.Other.TypefaceSpan;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;

import java.util.Arrays;

public class ProfileActivity extends FragmentActivity {

	/**
	 * Values compared against the "type" extra; only PROFILE_TYPE_OTHER is checked, and it hides
	 * the settings item.
	 */
	public static final int PROFILE_TYPE_MINE = 97;
	public static final int PROFILE_TYPE_OTHER = 98;	
	
	private UniversalConstants universalConstants;
	private ActionBar bar;
	private int type;
	private LoadingDialog loading;
	
	/**
	 * Starts true so the main profile screen shows settings; the edit and settings screens clear
	 * it and setProfileMain sets it back.
	 */
	private boolean showSettings = true;
	private MenuItem itemSettings;
		
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.profile_screen);
	    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
	    // The main fragment is not added to the back stack, so pressing back from it finishes the
	    // activity rather than leaving an empty container.
	    FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
    	ft.replace(R.id.profile_fragment_container, new ProfileMainFragment());
    	ft.commit();
	    
	    universalConstants = UniversalConstants.getInstance();
	    
	    Intent intent = this.getIntent();
	    // Read before the menu is first built, because onCreateOptionsMenu uses it to hide
	    // settings.
	    type = intent.getExtras().getInt("type");
	    
	    // Must run after universalConstants is assigned, since the title span needs its
	    // roboto_regular typeface.
	    assignLayouts();
	    
	    loading = new LoadingDialog(this);
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu){
	    getMenuInflater().inflate(R.menu.profile, menu);
	    // Takes the first item of the inflated profile menu as the settings item.
	    itemSettings = menu.getItem(0);	    
	    // The menu is rebuilt on every invalidateOptionsMenu call, so visibility is recomputed
	    // from the current flag and type each time.
	    if (!showSettings || type == PROFILE_TYPE_OTHER) {
	    	itemSettings.setVisible(false);	    	
	    }
	    
	    return true;
	}
	  
	@Override 
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result = false;
		switch (item.getItemId()) {		
			case android.R.id.home:
				// Pops the edit or settings fragment if one is on the back stack, otherwise
				// finishes the activity.
				onBackPressed();
				result = super.onOptionsItemSelected(item);
				break;
			case R.id.settings:
				// This case has no break, so it continues into default and returns the result of
				// super.
				this.setSettings();				
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}
	
	@Override 
	public void onBackPressed() {
	
		super.onBackPressed();
	    // Passing 0,0 turns off the transition animation when the activity closes.
	    overridePendingTransition(0,0);
	}
	
	private void assignLayouts() {
		 
		bar = this.getActionBar();
	    bar.setBackgroundDrawable(new ColorDrawable(this.getResources().
	    		getColor(R.color.white)));
	    bar.setIcon(R.drawable.actionbar_icon_back);
	    bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	    bar.setTitle(R.string.action_bar_profile);
	    bar.setDisplayHomeAsUpEnabled(true);
	    bar.setStackedBackgroundDrawable(new ColorDrawable(this.getResources().
	    		getColor(R.color.white)));
	    
	    // The title set above is replaced here by a version wrapped in an HTML font color tag.
	    String title = this.getString(R.string.action_bar_profile);
	    SpannableString styledMenuTitle = new SpannableString(title);
	    styledMenuTitle.setSpan(new TypefaceSpan(universalConstants.roboto_regular), 
	    		0, styledMenuTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    bar.setTitle(Html.fromHtml("<font color='#5f05a1'>"+ styledMenuTitle + "</font>"));
	}
	
	public void setEditProfile() {
		
		String title = this.getString(R.string.action_bar_edit_profile);
	    SpannableString styledMenuTitle = new SpannableString(title);
	    styledMenuTitle.setSpan(new TypefaceSpan(universalConstants.roboto_regular), 
	    		0, styledMenuTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    bar.setTitle(Html.fromHtml("<font color='#5f05a1'>"+ styledMenuTitle + "</font>"));
		
		// Clearing the flag and invalidating the menu hides settings while editing.
		showSettings = false;
		this.invalidateOptionsMenu();
		
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
    	ft.replace(R.id.profile_fragment_container, new ProfileEditFragment());
    	// The named back stack entry lets back return to the fragment that was shown before.
    	ft.addToBackStack("profile_edit");
    	ft.commit();
		
	}
	
	public void setSettings() {
		
		String title = this.getString(R.string.action_bar_settings);
	    SpannableString styledMenuTitle = new SpannableString(title);
	    styledMenuTitle.setSpan(new TypefaceSpan(universalConstants.roboto_regular), 
	    		0, styledMenuTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    bar.setTitle(Html.fromHtml("<font color='#5f05a1'>"+ styledMenuTitle + "</font>"));
		
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
    	ft.replace(R.id.profile_fragment_container, new ProfileSettingsFragment());
    	ft.addToBackStack("profile_settings");
    	ft.commit();

		showSettings = false;
		this.invalidateOptionsMenu();
		
	}
	
	/**
	 * Restores the profile title and allows the settings item again, though it stays hidden when
	 * the type is PROFILE_TYPE_OTHER; it does not change fragments.
	 */
	public void setProfileMain() {
		
		String title = this.getString(R.string.action_bar_profile);
	    SpannableString styledMenuTitle = new SpannableString(title);
	    styledMenuTitle.setSpan(new TypefaceSpan(universalConstants.roboto_regular), 
	    		0, styledMenuTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    bar.setTitle(Html.fromHtml("<font color='#5f05a1'>"+ styledMenuTitle + "</font>"));
				
		showSettings = true;
		this.invalidateOptionsMenu();
	}
	
	public int getType() {
		return type;
	}
	
	@Override
	protected void onResume() {
		// Rebuilds the menu on every return to the activity, so the settings item matches
		// showSettings.
		this.invalidateOptionsMenu();
		super.onResume();
	}
	
	public void inviteFacebookFriends() {
				
		// Passing true allows the login UI to appear when no session is cached; the callback may
		// run for several session states, and work starts only once the session is open.
		Session.openActiveSession(this, true, Arrays.asList("email", "user_birthday"), new StatusCallback() {
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				
				if (session.isOpened()) {
										
					// make request to the /me API
					Request.newMeRequest(session, new Request.GraphUserCallback() {
	
						@Override
						public void onCompleted(GraphUser graphUser, Response response) {

							// Shown only after /me completes; each branch of the dialog listener
							// below ends in dismiss, so the loading dialog closes on success,
							// failure or cancel.
							loading.show();
							
							Bundle params = new Bundle();
							params.putString("message", "Te invito a unirte a Unight");
													
							WebDialog requestsDialog = (
									new WebDialog.RequestsDialogBuilder(ProfileActivity.this,
										Session.getActiveSession(),params))
										.setOnCompleteListener(new OnCompleteListener() {

											@Override
											public void onComplete(Bundle values,
													FacebookException error) {
												
												// A cancelled dialog arrives as
												// FacebookOperationCanceledException and closes
												// without any message; other errors show the
												// connection error dialog.
												if (error != null) {
													if (!(error instanceof FacebookOperationCanceledException)) {
														ErrorDialog errorDialog = new ErrorDialog(
																ProfileActivity.this,
																R.string.error_dialog_title_failed,
																R.string.join_conexion_error);
														errorDialog.show();
													}
												} else {
													// Success is reported only when the result bundle
													// holds a request id; a result without one closes
													// with no message.
													final String requestId = values.getString("request");
													if (requestId != null) {
														ErrorDialog errorDialog = new ErrorDialog(
																ProfileActivity.this,
																R.string.error_dialog_title_ok,
																R.string.share_facebook_friends_invited);
														errorDialog.show();
													}
												}
												loading.dismiss();	
											}
											
										})
										.build();
							
							requestsDialog.show();
						}	
					}).executeAsync();		
				}
			}
		});		
	}
	
	/**
	 * Same session and /me sequence as inviteFacebookFriends, but it opens a feed dialog that
	 * posts a story built from string resources.
	 */
	public void shareUnightOnFacebook() {
		
	    // start Facebook Login
	    Session.openActiveSession(ProfileActivity.this, true, Arrays.asList("email", "user_birthday"), new StatusCallback() {
	      
	    	// callback when session changes state
	    	@Override
	    	public void call(Session session, SessionState state, Exception exception) {
	        
	    		if (session.isOpened()) {
	          
	    			// make request to the /me API
	    			Request.newMeRequest(session, new Request.GraphUserCallback() {
	          
	    				@Override 
	    				public void onCompleted(GraphUser graphUser, Response response) {
	    					
	    					loading.show();
    					
							Bundle params = new Bundle();
					        // Name, caption, description, link and picture all come from string
					        // resources, so the shared story can be changed without touching this
					        // code.
					        params.putString("name", ProfileActivity.this.getString(R.string.share_facebook_share_name));
					        params.putString("caption", ProfileActivity.this.getString(R.string.share_facebook_share_caption));
					        params.putString("description", ProfileActivity.this.getString(R.string.share_facebook_share_description));
					        params.putString("link", ProfileActivity.this.getString(R.string.share_facebook_share_link));
					        params.putString("picture", ProfileActivity.this.getString(R.string.share_facebook_share_picture));
				
					        WebDialog feedDialog = (
					            new WebDialog.FeedDialogBuilder(ProfileActivity.this,
					                Session.getActiveSession(),
					                params))
					            .setOnCompleteListener(new OnCompleteListener() {

					                @Override
					                public void onComplete(Bundle values,
					                    FacebookException error) {
					                    
					                    // On a null error, the success dialog depends on a post_id
					                    // being returned; without one, the dialog closes silently.
					                    if (error == null) {
					                        // When the story is posted, show the success
					                        final String postId = values.getString("post_id");					                        
					                        if (postId != null) {
					                        	
					                        	Log.wtf("ProfileActivity", "postId !=null, creo q este es el 'error' que no deberia ir");

												ErrorDialog errorDialog = new ErrorDialog(ProfileActivity.this,
														R.string.error_dialog_title_ok,
														R.string.share_facebook_share_succesfullly);
												errorDialog.show();
					                        }
					                    } else if (!(error instanceof FacebookOperationCanceledException)) {		                        
					                    	ErrorDialog errorDialog = new ErrorDialog(ProfileActivity.this,
													R.string.error_dialog_title_failed,
													R.string.share_facebook_connection_error);
											errorDialog.show();
					                    }
					                    loading.dismiss();
					                }
					            })
					            .build();
					        feedDialog.show();
	    					           
	    				}	          
	    			}).executeAsync();
	        	}
	    	}	      
	    });
	}

}
