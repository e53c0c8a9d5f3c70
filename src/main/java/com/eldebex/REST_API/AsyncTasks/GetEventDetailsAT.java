/*
 * Loads the details of one event by id and merges them into an EventFullDataHolder seeded from the
 * event summary held in UniversalConstants. doInBackground fetches the raw body, and onPostExecute
 * reads only the first entry of the "data" array. Required fields (description, address, djs,
 * ages, genres) are read directly, so their absence sends the message to error. Optional fields
 * are each read in their own try block and keep their defaults when missing. The filled holder is
 * written to the DB and then passed to done.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.eldebex.Holders.EventFullDataHolder;
import com.eldebex.Holders.EventsDataHolder;
import com.eldebex.Holders.PriceHolder;
import com.eldebex.Holders.UserDataHolder;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.GetEventDetailsCallback;

import java.io.ByteArrayOutputStream;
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

public class GetEventDetailsAT extends AsyncTask<Void, Void, String> {

	int id;
	private GetEventDetailsCallback callback;
	private Context context;
	UniversalConstants universalConstants;

	public GetEventDetailsAT(int id, GetEventDetailsCallback callback,
			Context context) {
		this.id = id;
		this.callback = callback;
		this.context = context;
		// The singleton is loaded here, so onPostExecute can use it regardless of call order.
		universalConstants = UniversalConstants.getInstance();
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
		HttpGet httpGet = new HttpGet(getUrl(id));

		String text = null;
		try {

			HttpResponse response = httpClient.execute(httpGet, localContext);

			HttpEntity entity = response.getEntity();

			text = getASCIIContentFromEntity(entity);

		} catch (Exception e) {
			return e.getLocalizedMessage();
		}

		return text;
	}

	protected void onPostExecute(String results) {
		if (results != null) {
			try {
				JSONObject res = new JSONObject(results);

				JSONArray data = res.getJSONArray("data");

				// Only the first entry is used; an empty array throws and takes the error path.
				JSONObject obj = data.getJSONObject(0);

				// The event summary must already be set in UniversalConstants. Its fields seed the
				// full holder, and its endDate stands in for prices that have no dateLimit.
				EventsDataHolder edh = universalConstants
						.getEventFullDataHolder().edh;

				EventFullDataHolder efdh = new EventFullDataHolder(edh);

				efdh.description = obj.getString("description");
				efdh.address = obj.getString("address");
				efdh.djs = obj.getString("djs");
				efdh.malesAges = obj.getInt("malesAge");
				efdh.femalesAges = obj.getInt("femalesAge");

				try {
					efdh.streamingUrl = obj.getString("streamingUrl");
				} catch (Exception e) {
					
				}

				// ////// DEAL WITH GENRES ///////////
				JSONArray genres = obj.getJSONArray("genres");
				// Genre ids are joined with ", ": [3,5,9] becomes "3, 5, 9", and an empty array
				// gives "".
				String genresString = "";
				for (int i = 0; i < genres.length(); i++) {
					if (i == 0) {
						genresString = "" + genres.getInt(i);
					} else {
						genresString += ", " + genres.getInt(i);
					}
				}
				efdh.genres = genresString;
				// ////// END OF GENRES ///////////
				
				try{
					efdh.dressCode = obj.getString("dressCode");
				}catch(Exception e){
					
				}
				
				try{
					efdh.serviceEmail = obj.getString("serviceEmail");
				}catch(Exception e){
					
				}

				// ///// DEAL WITH SERVICES ///////////
				try {
					// The list is assigned only after the loop, so a bad element leaves services
					// unset rather than partly filled.
					JSONArray services = obj.getJSONArray("services");
					ArrayList<Integer> servicesArray = new ArrayList<Integer>();

					for (int i = 0; i < services.length(); i++) {
						servicesArray.add(services.getInt(i));
					}
					efdh.services = servicesArray;
				} catch (Exception e) {
					
				}
				// ///// END OF SERVICES ///////////

				// ///// DEAL WITH PRICES ////////////

				try {
					// A failure on any price entry abandons both lists, leaving menPrices and
					// womenPrices unset.
					ArrayList<PriceHolder> menPrices = new ArrayList<PriceHolder>();

					ArrayList<PriceHolder> womenPrices = new ArrayList<PriceHolder>();
					JSONArray prices = obj.getJSONArray("prices");
					for (int i = 0; i < prices.length(); i++) {
						JSONObject price = prices.getJSONObject(i);
						PriceHolder priceHolder;
						try {
							priceHolder = new PriceHolder(
									price.getString("dateLimit"),
									price.getInt("amount"));
						} catch (Exception e) {
							// This fallback still reads amount; if amount is missing it throws to
							// the outer catch and all prices are skipped.
							priceHolder = new PriceHolder(edh.endDate,
									price.getInt("amount"));
						}

						// Male goes to the men's list, and every other value goes to the
						// women's list.
						if (price.getInt("gender") == UserDataHolder.GENDER_MALE) {
							menPrices.add(priceHolder);
						} else {
							womenPrices.add(priceHolder);
						}
					}
					efdh.menPrices = menPrices;
					efdh.womenPrices = womenPrices;
				} catch (Exception e) {
					
				}
				// ///// END OF PRICES ////////////
				
				try{
					efdh.promotion = obj.getString("promotion");
				}catch(Exception e){
					
				}

				try {
					// A DB failure is only logged, and the callback still receives the data.
					universalConstants.DB.addFullEvent(efdh);
				} catch (Exception e) {
					e.printStackTrace();
				}

				callback.done(efdh);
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

	private String getUrl(int id) {

		// The URL is the event id placed between two resource strings.
		String url = context.getString(R.string.rest_get_event_details1_id)
				+ id + context.getString(R.string.rest_get_event_details2);

		return url;
	}

}
