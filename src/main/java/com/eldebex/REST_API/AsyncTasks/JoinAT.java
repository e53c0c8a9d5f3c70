/*
 * Registers a new account in three steps: the constructor stores the form fields, doInBackground
 * posts them as one JSON object to the URL in the rest_join string resource and returns the raw
 * reply, and onPostExecute parses that reply and reports to the JoinCallback. The reply must
 * contain a data object whose integer message picks the outcome. Every callback is sent through a
 * cast of context to Activity, so the task must be built with an Activity.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.JoinCallback;
import com.eldebex.REST_API.ResponseCodes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class JoinAT extends AsyncTask<Void, Void, String> {

	private Context context;
	private JoinCallback callback; 

	private String email, username, name, birthDate, fbId, password;
	private int gender;
	private String id;

	/**
	 * Only stores the arguments; nothing is sent until the task is executed.
	 */
	public JoinAT(String email, String username, String name, int gender, String birthDate, String fbId, String password,
			JoinCallback callback, Context context)
	{
		this.email = email;
		this.username = username;
		this.name = name;
		this.gender = gender;
		this.birthDate = birthDate;
		this.fbId = fbId;
		this.password = password;
		this.callback = callback;
		this.context = context;
	}

	/**
	 * Reads the whole body in 4096-byte chunks until read returns 0 or -1. The body is decoded at
	 * once with the platform default charset.
	 */
	protected String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException 
	{
		InputStream in = entity.getContent();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Starting at 1 makes the loop body run at least once; the first read that returns 0 or -1
		// ends it.
		int n = 1;
		while (n>0) 
		{
			byte[] b = new byte[4096];
			n =  in.read(b);

			if (n>0) out.write(b, 0, n);
		}

		return  out.toString();
	}

	@Override
	protected String doInBackground(Void... params) 
	{
		HttpClient httpClient = new DefaultHttpClient();
		// The URL is looked up on the background thread, so context must stay usable until the
		// request is built.
		HttpPost httpPost = new HttpPost(context.getString(R.string.rest_join));
		HttpContext localContext = new BasicHttpContext();

		String text = null;

		try 
		{
			JSONObject obj = new JSONObject();

			obj.put("email", email);
			obj.put("username", username);
			obj.put("name", name);
			// gender is sent as a JSON number, not as text.
			obj.put("gender", gender);
			obj.put("birthDate", birthDate);
			obj.put("fbId", fbId);
			obj.put("password", password);

			// The JSON text is encoded as UTF-8 whatever the platform default is.
			HttpEntity entity = new StringEntity(obj.toString(),"UTF-8");
			httpPost.setEntity(entity);

			HttpResponse response = httpClient.execute(httpPost, localContext);

			text = getASCIIContentFromEntity(response.getEntity());
		} 
		catch (Exception e) 
		{
			// On any failure the exception's localized message takes the place of the reply, so
			// onPostExecute handles it like a body. Such text is not JSON, so error(String) gets
			// the parser's message instead. A null message reaches the No responce branch.
			text = e.getLocalizedMessage();
		}

		return text;
	}

	@Override
	protected void onPostExecute(String results) 
	{
		if (results!=null) 
		{
			try {
				JSONObject resObj = new JSONObject(results); 

				JSONObject data = resObj.getJSONObject("data");

				// The integer code is matched against ResponseCodes; for example
				// JOIN_SUCCESFULLI_REGISTERED also reads data.id, and a missing id throws into the
				// catch below.
				int message = data.getInt("message");

				switch (message) {
					case ResponseCodes.JOIN_SUCCESFULLI_REGISTERED:
						Log.wtf("JoinAt message: ", "JOIN_SUCCESFULLI_REGISTERED");
						// Declared final so the Runnable can capture it.
						final int id = data.getInt("id");
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callback.done(id);
							}
						});
						break;
					case ResponseCodes.JOIN_USERNAME_ALREADY_REGISTERED:
						Log.wtf("JoinAt message: ", "JOIN_USERNAME_ALREADY_REGISTERED");
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callback.error(message);
							}
						});
						break;
					case ResponseCodes.JOIN_EMAIL_ALREADY_REGISTERED:
						Log.wtf("JoinAt message: ", "JOIN_EMAIL_ALREADY_REGISTERED");
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callback.error(message);
							}
						});
						break;

					// Any other code reaches no callback at all.
					default:
						break;
				}

			} catch (Exception e) 
			{
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.error(e.getMessage());
					}
				});
				e.printStackTrace();
			}
		}
		else 
		{
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callback.error("No responce");
				}
			});
		}
	}

}
