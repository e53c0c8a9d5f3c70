/*
 * Logs a user in: the constructor keeps the name and password, doInBackground posts them as JSON
 * to the URL in the rest_login string resource and returns the raw reply, and onPostExecute reads
 * data.message from that reply to choose which LoginCallback method runs. On success it also reads
 * data.id and data.username. The catch branch and the null branch cast context to Activity, so
 * context must be an Activity.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.LoginCallback;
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

public class LoginAT extends AsyncTask<Void, Void, String> {

	private Context context;
	private LoginCallback callback; 

	private String username, password;
	private String id;

	public LoginAT(String username, String password,
			LoginCallback callback, Context context)
	{
		this.username = username;
		this.password = password;
		this.callback = callback;
		this.context = context;
	}

	/**
	 * Copies the body in 4096-byte reads until a read returns 0 or -1, then decodes it with the
	 * platform default charset.
	 */
	protected String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException 
	{
		InputStream in = entity.getContent();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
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
		Log.wtf("LoginAT", "Do in Background");
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(context.getString(R.string.rest_login));
		HttpContext localContext = new BasicHttpContext();

		String text = null;

		try 
		{
			JSONObject obj = new JSONObject();

			// The single value is sent under the literal key email/username, whether it holds an
			// email or a username.
			obj.put("email/username", username);
			obj.put("password", password);

			HttpEntity entity = new StringEntity(obj.toString(),"UTF-8");
			httpPost.setEntity(entity);

			HttpResponse response = httpClient.execute(httpPost, localContext);

			text = getASCIIContentFromEntity(response.getEntity());
		} 
		catch (Exception e) 
		{
			// The exception's localized message is returned as if it were a reply; it then fails
			// JSON parsing and reaches error(String). A null message leads to the No responce
			// branch.
			text = e.getLocalizedMessage();
		}

		return text;
	}

	@Override
	protected void onPostExecute(String results) 
	{
		if (results!=null) 
		{
			Log.wtf("Login", "results: "+results);
			try {
				JSONObject resObj = new JSONObject(results); 

				JSONObject data = resObj.getJSONObject("data");

				final int message = data.getInt("message");

				switch (message) {
					case ResponseCodes.LOGIN_SUCCESFULLY_LOGGED_IN:
						Log.wtf("LoginAt message: ", "LOGIN_SUCCESFULLY_LOGGED_IN");
						boolean withUsername;
						// True only when data.username is exactly 1; any other integer gives
						// false, and a missing or non-integer value throws into the catch.
						withUsername = data.getInt("username") == 1? true:false;
						
						// Called directly because onPostExecute already runs on the UI thread; a
						// missing data.id throws before done is reached.
						callback.done(data.getInt("id"), withUsername);
						break;
					case ResponseCodes.LOGIN_USER_DOESNT_EXISTS:
						Log.wtf("LoginAt message: ", "LOGIN_USER_DOESNT_EXISTS");
							callback.error(message);
						break;
					case ResponseCodes.LOGIN_INCORRECT_PASSWORD:
						Log.wtf("LoginAt message: ", "LOGIN_INCORRECT_PASSWORD");
							callback.error(message);
						break;

					// Codes other than the three handled here produce no callback.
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
