/*
 * Shows a portrait map of upcoming events. onCreate sets up the map fragment, the styled action
 * bar, the loading dialog and a button that recentres the map on the stored location. The first
 * time onResume finds no map, it starts a thread that posts map setup to the UI thread and
 * requests events from the REST singleton for a window from four hours ago to 100 days later. It
 * then drops one pin per event. listEDH holds the events in marker order. lastMarker is the one
 * marker whose pin is replaced by a rendered label with the event and venue names; tapping another
 * marker or the map restores that pin.
 */
package com.eldebex.Map;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.eldebex.Dialogs.LoadingDialog;
import com.eldebex.Holders.EventsDataHolder;
import com.eldebex.Other.TypefaceSpan;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;
import com.eldebex.REST_API.AsyncTasks.GetEventsAT;
import com.eldebex.REST_API.CallBacks.GetEventsCallback;
import com.eldebex.REST_API.REST;

import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;

public class MapActivity extends FragmentActivity
{
	private ActionBar bar;
	private SupportMapFragment fragment;
	private GoogleMap map;
	private UniversalConstants universalConstants;
	/**
	 * Marker currently drawn with the label bitmap instead of the pin; null when every marker
	 * shows its pin.
	 */
	private Marker lastMarker= null;
	private LoadingDialog loading;
	private REST rest;
	/**
	 * Events from the last successful load, in the same order their markers were added; it starts
	 * empty in onCreate so the marker listener never iterates a null list.
	 */
	private ArrayList<EventsDataHolder> listEDH;
	private ArrayList<Marker> listMarkers;
	private ImageView locationButton;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_screen);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		FragmentManager fm = getSupportFragmentManager();

		// Reuse a fragment already placed in fr_map by the layout or a previous instance; a new
		// one is created and attached only when none is found.
		fragment = (SupportMapFragment) fm.findFragmentById(R.id.fr_map);
		if (fragment == null) {
			fragment = SupportMapFragment.newInstance();
			fm.beginTransaction().replace(R.id.fr_map, fragment).commit();
		}
		
		universalConstants = UniversalConstants.getInstance();
		rest = REST.getInstance();
		//ActionBar
		bar = getActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
		bar.setIcon(R.drawable.actionbar_icon_back);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setTitle(R.string.action_bar_map);

		bar.setDisplayHomeAsUpEnabled(true);
		bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));

		String title = getString(R.string.action_bar_map);
		SpannableString styledMenuTitle  = new SpannableString(title);
		styledMenuTitle.setSpan(new TypefaceSpan(universalConstants.roboto_regular), 0, styledMenuTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The title is set a second time, through an HTML font tag so it shows in the given
		// colour, replacing the plain title set above.
		bar.setTitle(Html.fromHtml("<font color='#5f05a1'>" + styledMenuTitle + "</font>"));
		
		// Shown while events load and dismissed by every outcome of the getEvents callback.
		loading = new LoadingDialog(this, true);
		
		locationButton = (ImageView) findViewById(R.id.iv_map_location);
		// Recentres the camera at zoom 15 on the location stored in UniversalConstants; if reading
		// that location fails, the exception is caught and the camera stays where it is.
		locationButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				try {
					Location location = universalConstants.getGeoLocation();
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()), 15);
					map.animateCamera(cameraUpdate);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}});
		listEDH = new ArrayList<EventsDataHolder>();
	}
	/**
	 * Up behaves like Back, so both exits go through the no-animation transition in onBackPressed;
	 * the superclass result is still returned.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean finishReturn;
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            finishReturn = super.onOptionsItemSelected(item);
            break;
        default:
        	finishReturn = super.onOptionsItemSelected(item);
            break;
        }
        return finishReturn;
    }

	@Override
	public void onResume() {
		super.onResume();
		// map is assigned only inside this block, so setup and the event load run once per
		// activity instance rather than on every resume.
		if (map == null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					// Map calls must run on the UI thread, so the background thread posts them;
					// runnables posted this way run in order, so map is set before the listener
					// runnable below uses it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							map = fragment.getMap();
							map.getUiSettings().setZoomControlsEnabled(false);
							map.setMyLocationEnabled(true);
				            try {
				            	Location location = universalConstants.getGeoLocation();
								CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()), 15);
								// With a stored location the camera jumps there and the recentre
								// button is shown; without one the button is hidden because it
								// would have nowhere to go.
								map.moveCamera(cameraUpdate);
								locationButton.setVisibility(View.VISIBLE);
							} catch (Exception e) {
								locationButton.setVisibility(View.INVISIBLE);
							}
						}
					});
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loading.show();
						}
					});
					
					// The window starts four hours before now and ends 100 days after that point;
					// only day, month and year reach the backend, as getDateForBackend drops the
					// time.
					DateTime currentDate = new DateTime(new Date()).minusHours(4);
	            	String fromDate = getDateForBackend(currentDate);
	            	String toDate = getDateForBackend(currentDate.plusDays(100));
	            	// Every outcome, success or either error form, dismisses the loading dialog on
	            	// the UI thread.
	            	rest.getEvents("0", "0", "", fromDate, toDate, GetEventsAT.OPTION_SHORT,  22000 , false, new GetEventsCallback() {
	            		@Override
	            		public void done(ArrayList<EventsDataHolder> list_edh)
	            		{
	            			// Keep the loaded list so marker taps can look up event and venue
	            			// names by position.
	            			listEDH = list_edh;
	            			for(EventsDataHolder edh : list_edh)
	            			{
	            				map.addMarker(new MarkerOptions()
					            .position(new LatLng(edh.latitude, edh.longitude))
					            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_pin)));
	            			}
	            			runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loading.dismiss();
								}
							});
	            		}
	            		@Override
	            		public void error(String error_message)
	            		{
	            			Log.wtf("Map Activity", "Error al cargar eventos: "+error_message);
	            			runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loading.dismiss();
								}
							});
	            		}
	            		@Override
	            		public void error(int error_code)
	            		{
	            			Log.wtf("Map Activity", "Error al cargar eventos: "+error_code);
	            			runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loading.dismiss();
								}
							});
	            		}
	            	});
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
								@Override
								public boolean onMarkerClick(Marker marker) {
									
									View markerView = getLayoutInflater().inflate(R.layout.map_marker, null);
									TextView eventName = (TextView) markerView.findViewById(R.id.tv_map_marker_event_name);
									TextView placeName = (TextView) markerView.findViewById(R.id.tv_map_marker_place_name);
									
									eventName.setTypeface(universalConstants.roboto_regular);
									placeName.setTypeface(universalConstants.roboto_light);
									// Marker ids ("m0", "m1", ...) follow the order in which the markers were added
									for(int i = 0; i<listEDH.size(); i++){
										if (marker.getId().equals("m"+i)){
											eventName.setText(listEDH.get(i).name);
											placeName.setText(listEDH.get(i).venue);
										}
									}
									
									// The tapped marker gets a bitmap of the inflated label, then
									// the previously labelled marker gets its pin back; because
									// the restore runs after the new icon is set, tapping the same
									// marker twice leaves it showing the pin.
									marker.setIcon(BitmapDescriptorFactory.fromBitmap(loadBitmapFromView(markerView)));
									if(lastMarker!=null)
									{
										lastMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_pin));
										lastMarker = null;
									}
									lastMarker = marker;
									// Returning false lets the map also apply its default
									// marker-click behaviour.
									return false;
								}
							});
							
							// A tap on empty map puts the pin back on whichever marker is
							// labelled.
							map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
								@Override
								public void onMapClick(LatLng latLng) {
									if(lastMarker!=null)
									{
										lastMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_pin));
										lastMarker = null;
									}
								}
							});
						}
					});
				}
			}).start();
			
		}
	}
	/**
	 * Renders a view that is not attached to any window: measuring with UNSPECIFIED gives it its
	 * natural size, and layout must come before draw so its children have positions. The ARGB_8888
	 * bitmap keeps transparent areas transparent. A view that measures zero wide or high makes
	 * createBitmap throw.
	 */
	public static Bitmap loadBitmapFromView(View v) {

        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(),Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.draw(c);
        return b;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Zero animation resources turn off the exit transition.
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Formats as dd-MM-yyyy with zero-padded day and month; for day 5 of month 3 the result starts
	 * with "05-03-" followed by the year.
	 */
	private String getDateForBackend(DateTime date)
	{
		String dateInString = "";
		if(date.getDayOfMonth()<10)
			dateInString = "0"+date.getDayOfMonth();
		else
			dateInString = date.getDayOfMonth()+"";
		dateInString += "-";
		if(date.getMonthOfYear()<10)
			dateInString += "0"+date.getMonthOfYear();
		else
			dateInString += date.getMonthOfYear();
		dateInString += "-"+date.getYear();
		return dateInString;
	}
}
