/*
 * Main screen that hosts the event list, the action bar menu for profile, city and map, and a
 * loading overlay. onCreate places an EventListFragment in the container and stores this activity
 * as mainActivity on the shared UniversalConstants, giving other code a reference through which to
 * call the public methods. assignLayout styles the action bar, starts the loading spinner and
 * requests the city list, which is saved in UniversalConstants. showLoading couples the overlay
 * with the canChangeCity flag. The view updates are posted with runOnUiThread, so those methods
 * can be called from background threads.
 */
package com.eldebex.Main;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldebex.Dialogs.LocationDialog;
import com.eldebex.Event.EventListFragment;
import com.eldebex.EventFull.EventFullFragmentActivity;
import com.eldebex.Holders.CityDataHolder;
import com.eldebex.Login_Join.WelcomeActivity;
import com.eldebex.Map.MapActivity;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.Profile.ProfileActivity;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.GetCitiesCallback;
import com.eldebex.REST_API.REST;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity {
	private MenuItem itemLocation;
	private MenuItem itemProfile;

	private LinearLayout ll_events_loading;

	UniversalConstants universalConstants;

	/**
	 * Read only in onCreateOptionsMenu; showCityItem changes it and rebuilds the menu, so false
	 * hides the location item.
	 */
	private boolean showCitySelector = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.main_fragment_container, new EventListFragment());
		ft.commit();

		universalConstants = UniversalConstants.getInstance();
		universalConstants.mainActivity = this;
		assignLayout();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Items are taken by position, so these indexes must match the order in the main menu
		// resource; index 1 is not kept.
		itemLocation = menu.getItem(0);
		itemProfile = menu.getItem(2);
		if (!showCitySelector) {
			itemLocation.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.profile:
			// The icon is set back to white as soon as startActivity returns.
			itemProfile.setIcon(R.drawable.actionbar_icon_profile_pink);
			Intent profileIntent = new Intent(MainActivity.this, ProfileActivity.class);
			profileIntent.putExtra("type", ProfileActivity.PROFILE_TYPE_MINE);
			startActivity(profileIntent);
			overridePendingTransition(0, 0);
			itemProfile.setIcon(R.drawable.actionbar_icon_profile_white);
			break;
		case R.id.location:
			itemLocation.setIcon(R.drawable.actionbar_icon_place_pink);
			final LocationDialog dialog = new LocationDialog(MainActivity.this);

			dialog.show();
			// Wait until the dialog is closed, then restore the location icon
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Polls every 100 ms on this background thread so the UI thread is not blocked
					// while the dialog is open.
					while (dialog.isShowing()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setLocationPopup(false);
						}
					});
				}
			}).start();
			break;
		// No break here: after the map starts, control falls into default and returns the
		// superclass result.
		case R.id.map:
			Intent mapIntent = new Intent(MainActivity.this, MapActivity.class);
			startActivity(mapIntent);
			overridePendingTransition(0, 0);
		default:
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	private void assignLayout() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_purple)));
			actionBar.setIcon(R.drawable.actionbar_text_unight);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setTitle("");
			actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
		}

		ll_events_loading = (LinearLayout) findViewById(R.id.ll_events_loading);
		ImageView iv_events_loading_icon = (ImageView) findViewById(R.id.iv_events_loading_icon);
		TextView tv_events_loading_text = (TextView) findViewById(R.id.tv_events_loading_text);
		iv_events_loading_icon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.spin_main_loading));
		tv_events_loading_text.setTypeface(universalConstants.roboto_regular);

		// On either error the failure is only logged and the stored city list is left as it was.
		REST.getInstance().getCities(new GetCitiesCallback() {

			@Override
			public void done(ArrayList<CityDataHolder> list_cities) {
				universalConstants.setLocationList(list_cities);

			}

			@Override
			public void error(String message) {
				Log.wtf("Main", "Error al pedir las ciudades, error: " + message);
			}

			@Override
			public void error(int message) {
				Log.wtf("Main", "Error al pedir las ciudades, error: " + message);
			}
		});
	}

	/**
	 * canChangeCity changes at once on the calling thread, while the visibility change waits for
	 * the UI thread; INVISIBLE keeps the overlay's layout space.
	 */
	public void showLoading(boolean show) {
		if (show) {
			universalConstants.canChangeCity = false;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ll_events_loading.setVisibility(View.VISIBLE);
				}
			});
		} else {
			universalConstants.canChangeCity = true;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ll_events_loading.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	public void goToEvent() {
		Intent intent = new Intent(MainActivity.this, EventFullFragmentActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.start_in, R.anim.start_out);
	}

	/**
	 * Order matters: the overlay shows and city changes are blocked, the cached events are
	 * deleted, then the fragment reloads. Nothing here calls showLoading(false), so the overlay
	 * stays until some later call hides it.
	 */
	public void changeLocation() {
		showLoading(true);
		universalConstants.DB.deleteAllFromTable(universalConstants.DB.TABLE_EVENT);
		universalConstants.getEventListFragment().changeLocation();
	}

	public void setLocationPopup(boolean show) {
		if (show) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					itemLocation.setIcon(R.drawable.actionbar_icon_place_pink);
				}
			});

		} else {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					itemLocation.setIcon(R.drawable.actionbar_icon_place_white);
				}
			});
		}
	}

	/**
	 * After login state and app data are cleared, WelcomeActivity shows its buttons unless
	 * isLogged still reports a login, and this activity finishes.
	 */
	public void logOut() {
		universalConstants.logOut();
		universalConstants.clearApplicationData();
		Intent welcomeIntent = new Intent(MainActivity.this, WelcomeActivity.class);
		startActivity(welcomeIntent);
		finish();
	}

	/**
	 * invalidateOptionsMenu makes the system call onCreateOptionsMenu again, which applies the new
	 * flag.
	 */
	public void showCityItem(boolean show) {
		showCitySelector = show;
		invalidateOptionsMenu();

	}
}
