/*
 * Queries events around a location for a date range and returns them as EventsDataHolder objects,
 * in one of two shapes chosen by option. OPTION_FULL calls the complete endpoint, fills every
 * field, works out whether each event's image is saved, and stores the events when saveInDB is
 * set. Any other option calls the short endpoint and keeps only id, position, name and venue.
 * getUrl sets the UniversalConstants singleton that onPostExecute reads, so doInBackground must
 * have built the URL before results are handled.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.eldebex.Holders.EventsDataHolder;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.GetEventsCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetEventsAT extends AsyncTask<Void, Void, String> {

	private String latitude;
	private String longitude;
	private String eventIds;
	private String fromDate;
	private String toDate;
	private int option;
	private int radius;
	/**
	 * Read only in OPTION_FULL mode.
	 */
	private boolean saveInDB;
	private GetEventsCallback callback;
	private Context context;
	/**
	 * getUrl and onPostExecute both test only for OPTION_FULL; every other value, not just
	 * OPTION_SHORT, follows the short path.
	 */
	public final static int OPTION_FULL = 523;
	public final static int OPTION_SHORT = 524;
	
	/**
	 * Assigned in getUrl, not in the constructor.
	 */
	UniversalConstants universalConstants;

	public GetEventsAT(String latitude, String longitude, String eventIds,
			String fromDate, String toDate, int option, int radius,
			boolean saveInDB, GetEventsCallback callback, Context context) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.eventIds = eventIds;
		this.fromDate = fromDate;
		this.toDate = toDate;
		this.option = option;
		this.radius = radius;
		this.saveInDB = saveInDB;
		this.callback = callback;
		this.context = context;
	}

	protected String getASCIIContentFromEntity(HttpEntity entity)
			throws IllegalStateException, IOException {
		InputStream in = entity.getContent();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = 1;
		while (n > 0) {
			byte[] b = new byte[4096];
			n = in.read(b);

			if (n > 0)
				out.write(b, 0, n);
		}
		return out.toString();
	}

	protected String doInBackground(Void... params) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpGet httpGet = new HttpGet(getUrl(latitude, longitude, fromDate,
				toDate, eventIds, radius, option));

		String text = null;
		try {

			HttpResponse response = httpClient.execute(httpGet, localContext);

			HttpEntity entity = response.getEntity();

			text = getASCIIContentFromEntity(entity);

		} catch (Exception e) {
			// The message is returned in place of the body; it fails JSON parsing and reaches
			// error, or the "No responce" branch if it is null.
			return e.getLocalizedMessage();
		}

		return text;
	}

	protected void onPostExecute(String results) {
		if (results != null) {
			try {
				if(option == OPTION_FULL){
					
					ArrayList<EventsDataHolder> list_edh = new ArrayList<EventsDataHolder>();

					JSONObject res = new JSONObject(results);

					JSONArray data = res.getJSONArray("data");

					// The cached events are read once, before the loop, and are compared by id.
					ArrayList<EventsDataHolder> last_list = universalConstants.DB
							.getEvents();

					for (int i = 0; i < data.length(); i++) {

						JSONObject obj = data.getJSONObject(i);

						EventsDataHolder edh = new EventsDataHolder();
						edh.imageUrl = obj.getString("file");
						edh.id = obj.getInt("id");
						edh.name = obj.getString("name");
						edh.venue = obj.getString("venue");
						edh.planner = obj.getString("planner");

						edh.minPrice = obj.getInt("minPrice");
						edh.maxPrice = obj.getInt("maxPrice");

						// Any nonzero iJoin value counts as joined.
						if (obj.getInt("iJoin") == 0) {
							edh.iJoin = false;
						} else {
							edh.iJoin = true;
						}

						edh.joinCount = obj.getInt("joinCount");
						edh.startDate = obj.getString("start");
						edh.endDate = obj.getString("end");

						edh.latitude = obj.getDouble("latitude");
						edh.longitude = obj.getDouble("longitude");

						// streaming is read as a JSON boolean.
						edh.live = obj.getBoolean("streaming");

						try {
							// The image file name is the package_name resource followed by
							// imageUrl, in the app's files directory; if that file exists, the
							// event is marked as saved.
							File file = context.getFileStreamPath(context
									.getString(R.string.package_name)
									+ edh.imageUrl);
							if (file.exists()) {
								edh.isFileSave = true;
							}
						} catch (Exception e1) {
							edh.isFileSave = false;
						}

						// A cached entry with the same id overrides the disk check: the same URL
						// copies the cached flag, and a different URL forces false. Example: the
						// file exists, but the cached flag is false and the URL is unchanged, so
						// the result is false. With no cached entry, the disk result stands.
						for (EventsDataHolder cachedEvent : last_list) {

							if (cachedEvent.id == edh.id) {

								if (cachedEvent.imageUrl.equals(edh.imageUrl)) {

									if (cachedEvent.isFileSave) {
										edh.isFileSave = true;
									} else {
										edh.isFileSave = false;
									}

								} else {
									edh.isFileSave = false;
								}
							}

						}

						list_edh.add(edh);

						// A failed save is only logged, and the event is still returned.
						if (saveInDB) {
							try {
								universalConstants.DB.addEvent(edh);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					callback.done(list_edh);
				}else{
					
					// In short mode nothing is compared with the cache or stored.
					ArrayList<EventsDataHolder> list_edh = new ArrayList<EventsDataHolder>();
					
					JSONObject res = new JSONObject(results);

					JSONArray data = res.getJSONArray("data");
					
					for (int i = 0; i < data.length(); i++) {

						JSONObject obj = data.getJSONObject(i);

						EventsDataHolder edh = new EventsDataHolder();
						edh.id = obj.getInt("id");
						edh.latitude = obj.getDouble("latitude");
						edh.longitude = obj.getDouble("longitude");
						edh.name = obj.getString("name");
						edh.venue = obj.getString("venue");

						list_edh.add(edh);
					}
					
					callback.done(list_edh);
				}
				
			} catch (final Exception e) {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						callback.error(e.getMessage());
					}
				});
				e.printStackTrace();
			}
		} else {
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					callback.error("No responce");
				}
			});
		}
	}

	private String getUrl(String latitude, String longitude, String from,
			String to, String excludedEventIds, int radius, int option) {
		
		universalConstants = UniversalConstants.getInstance();
		
		String url = "";
		if (option == OPTION_FULL) {

			url = context
					.getString(R.string.rest_get_events0_complete);

		} else {
			url = context.getString(R.string.rest_get_events0_short);
		}

		// The query parts follow a fixed order, and the caller's strings are appended unchanged.
		url += context.getString(R.string.rest_get_events1_latitude) + latitude
				+ context.getString(R.string.rest_get_events2_longitude)
				+ longitude
				+ context.getString(R.string.rest_get_events3_from)
				+ from
				+ context.getString(R.string.rest_get_events4_to)
				+ to
				+ context.getString(R.string.rest_get_events5_user_id)
				+ universalConstants.getUserId()
				+ context
						.getString(R.string.rest_get_events6_exclude_event_ids)
				+ excludedEventIds
				+ context.getString(R.string.rest_get_events7_radius)
				+ radius;

		return url;
	}

}
