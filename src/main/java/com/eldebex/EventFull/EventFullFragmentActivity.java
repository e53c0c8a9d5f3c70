/*
 * Shows one event in two swipeable pages, a summary and comments, kept in step with the action
 * bar's tabs. onCreate first swaps in the DB's cached copy of the event when it has a description,
 * builds the pager and tabs, then asks the server for fresh details. The answer replaces the
 * shared holder and, if the summary's view exists, is pushed into it. sharePostOnFacebook opens a
 * Facebook session and posts the shared post through a feed dialog; onActivityResult hands login
 * results to that session.
 */
package com.eldebex.EventFull;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;

import com.eldebex.Dialogs.ErrorDialog;
import com.eldebex.Holders.CommentsDataHolder;
import com.eldebex.Holders.EventFullDataHolder;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.GetEventDetailsCallback;
import com.eldebex.REST_API.REST;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.util.Arrays;

/**
 * An event's details: the summary and comments tabs, in a pager joined to the action bar's tabs.
 * The event is the one kept in UniversalConstants; its cached details show first, then the ones
 * getEventDetails brings are handed to the summary through changeEFDH.
 */
public class EventFullFragmentActivity extends FragmentActivity {

	private UniversalConstants universalConstants;
	/**
	 * Kept so the details callback can reach the summary page this activity created.
	 */
	private EventFullSummaryTab summaryTab;
	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_full_screen);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		universalConstants = UniversalConstants.getInstance();
		EventFullDataHolder efdh = universalConstants.getEventFullDataHolder();
		// Looks up a stored copy by the event in the shared holder. A copy without a description
		// counts as incomplete, and the holder as it was is kept.
		EventFullDataHolder cached = universalConstants.DB.getFullEvent(efdh.edh);
		if (cached != null && cached.description != null) {
			universalConstants.setEventFullDataHolder(cached);
		}

		summaryTab = new EventFullSummaryTab();
		// The array order sets the pager positions and matches the tab order added in
		// assignActionBar: 0 is the summary, 1 is the comments.
		final Fragment[] tabs = {summaryTab, new EventFullCommentsTab()};
		pager = (ViewPager) findViewById(R.id.vp_event_full_pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return tabs[position];
			}

			@Override
			public int getCount() {
				return tabs.length;
			}
		});
		// The pager is already assigned and has its adapter here, which the tab listener needs
		// once the first added tab becomes selected.
		assignActionBar(efdh.edh.name);

		REST.getInstance().getEventDetails(efdh.edh.id, new GetEventDetailsCallback() {
			@Override
			public void done(EventFullDataHolder res) {
				universalConstants.setEventFullDataHolder(res);
				// The callback can arrive before the summary page has built its view; in that case
				// only the shared holder gets the new details.
				if (summaryTab.getView() != null) {
					summaryTab.changeEFDH(res);
				}
			}

			@Override
			public void error(int error) {
				// Failures are only logged, and the details already shown stay on screen.
				Log.wtf("EventFull", "Error al pedir el evento: " + error);
			}

			@Override
			public void error(String text) {
				Log.wtf("EventFull", "Error al pedir el evento: " + text);
			}
		});
	}

	private void assignActionBar(String title) {
		final ActionBar bar = getActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_purple_event)));
		// The stacked background is the tab row drawn under the bar.
		bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
		bar.setIcon(R.drawable.actionbar_icon_back);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(title);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.TabListener listener = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Tab selection moves the pager, and a page swipe selects the tab. Reselecting the
				// current tab does nothing, so the two listeners stop after one round.
				pager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};
		bar.addTab(bar.newTab().setText(R.string.tab_overview).setTabListener(listener));
		bar.addTab(bar.newTab().setText(R.string.tab_comments).setTabListener(listener));
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				bar.setSelectedNavigationItem(position);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home icon acts as Back and closes this screen.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Publishes the post kept in UniversalConstants.postToShare to the user's Facebook feed.
	 */
	public void sharePostOnFacebook() {
		// Read once when sharing starts, so a later change to postToShare does not alter this
		// share.
		final CommentsDataHolder post = universalConstants.postToShare;
		// Passing true lets the SDK show its login UI when no session is open; every callback made
		// with an opened session builds and shows a feed dialog.
		Session.openActiveSession(this, true, Arrays.asList("email", "user_birthday"), new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (!session.isOpened()) {
					return;
				}
				Bundle params = new Bundle();
				params.putString("name", universalConstants.getEventFullDataHolder().edh.name);
				params.putString("caption", post.profileName);
				params.putString("description", post.body);
				params.putString("link", getString(R.string.share_facebook_share_link));
				// Without an image the post has no picture; with one, the URL is the
				// rest_get_file_post string followed by imageUrl.
				if (post.imageUrl != null) {
					params.putString("picture", getString(R.string.rest_get_file_post) + post.imageUrl);
				}
				new WebDialog.FeedDialogBuilder(EventFullFragmentActivity.this, session, params)
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {
							@Override
							public void onComplete(Bundle values, FacebookException error) {
								// A post_id means the post was made. A cancel, or a finish with
								// neither post_id nor error, shows nothing.
								if (error == null && values.getString("post_id") != null) {
									new ErrorDialog(EventFullFragmentActivity.this, R.string.error_dialog_title_ok,
											R.string.share_facebook_post_succesfully_posted).show();
								} else if (error != null && !(error instanceof FacebookOperationCanceledException)) {
									new ErrorDialog(EventFullFragmentActivity.this, R.string.error_dialog_title_failed,
											R.string.share_facebook_connection_error).show();
								}
							}
						})
						.build().show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Facebook login returns its result here, and the active session needs it to finish
		// opening.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
