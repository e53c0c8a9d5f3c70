/*
 * Sends a comment body for an event to the REST endpoint and reports the result through an
 * AddPostCallback. The constructor stores the user, event, body and token. doInBackground builds a
 * JSON object from them, posts it as UTF-8 on the worker thread and returns either the raw
 * response text or an exception message. onPostExecute parses that string, reads data.message and
 * turns the server code into callback.error(int), callback.error(String) or callback.done(postId,
 * tags). Every callback goes through a cast of the context to Activity, so the context must be an
 * Activity.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eldebex.Holders.TagHolder;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.AddPostCallback;
import com.eldebex.REST_API.ResponseCodes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPostAT extends AsyncTask<Void, Void, String>{

	//Vars
	private int userId;
	private int eventId;
	private String body;
	private String token;
	private AddPostCallback callback;
	private Context context;
	UniversalConstants universalConstants;
	
	/**
	 * Only stores the arguments. The request fields are read in doInBackground, and callback and
	 * context are used later in onPostExecute.
	 */
	public AddPostAT(int userId, int eventId, String body, String token, AddPostCallback callback, Context context){
		this.userId = userId;
		this.eventId = eventId;
		this.body = body;
		this.token = token;
		this.callback = callback;
		this.context = context;
		this.universalConstants = UniversalConstants.getInstance();
	}
	
	//Extraemos de la entidad HTTP el mensaje ASCII
	protected  String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException {
		InputStream in = entity.getContent();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads until the stream reports its end, with no size limit, so the whole response body
		// is held in memory. A new 4096-byte array is allocated on every pass.
		int n = 1;
		while (n>0) {
			byte[] b = new byte[4096];
			n =  in.read(b);
			if (n>0) out.write(b, 0, n);
		}
		return out.toString();
	}

    //Inicializamos
    @Override
    protected String doInBackground(Void... params) {
        
		HttpClient httpClient = new DefaultHttpClient();
		// A new client and HTTP context are made for each task, and the endpoint address comes
		// from the rest_get_add_post string resource.
		HttpPost httpPost = new HttpPost(context.getString(R.string.rest_get_add_post));
		HttpContext localContext = new BasicHttpContext();
		String text = null;
		
		try{
			
			//Creamos el Json
			JSONObject obj = new JSONObject();
			// The request becomes one JSON object such as
			// {"restToken":<token>,"userId":7,"eventId":3,"body":"hi"}, though JSONObject does not
			// fix the key order.
			obj.put("restToken", token);
			obj.put("userId", userId);
			obj.put("eventId", eventId);
			obj.put("body", body);
			
			//Creamos la entidad con UTF-8 para enviar el JSONObject
			HttpEntity entity = new StringEntity(obj.toString(), HTTP.UTF_8);
			httpPost.setEntity(entity);
		
			HttpResponse response = httpClient.execute(httpPost, localContext);
			// The HTTP status is not checked, so any body is passed on, and one that is not the
			// expected JSON only fails later in parsing.
			text = getASCIIContentFromEntity(response.getEntity());
		
		} catch (Exception e){
			// The exception text becomes the result. If it is null, onPostExecute takes the No
			// responce branch. Otherwise it is not JSON, so parsing throws and the outer catch
			// passes the parse error's message to error(String).
			return e.getLocalizedMessage();
		}
		
		return text;

    }

    //Gestionamos las respuestas
    @Override
    protected void onPostExecute(String results) {
    	if (results!=null){
    		
    		// Logs the full response body through Log.wtf before it is parsed.
    		Log.wtf("AddPostAT", results);
    		
    		try {
    			//Un switch para saber que ha devuelto
				JSONObject obj = new JSONObject(results);
				// Expects {"data":{"message":<int>,...}}. A missing key or a non-numeric message
				// throws and ends in error(String). data is final so the success runnable can read
				// id and tags from it.
				final JSONObject data = obj.getJSONObject("data");
				final int message = data.getInt("message");
	
				// Codes 2, 1, 0 and 42 go to error(int) with the code itself, and 109 goes to
				// done. Any other code matches no case, so no callback is made.
				switch (message){
					// onPostExecute already runs on the UI thread, so runOnUiThread runs each
					// callback at once rather than queueing it.
					case ResponseCodes.ADD_POST_EVENT_DOESNT_EXISTS:
						((Activity) this.context).runOnUiThread(new Runnable() {
				            public void run() {
				            	AddPostAT.this.callback.error(message);
				            }
						});
						break;
					case ResponseCodes.ADD_POST_INSTALLATION_DOESNT_EXISTS:
						((Activity) this.context).runOnUiThread(new Runnable() {
				            public void run() {
				            	AddPostAT.this.callback.error(message);
				            }
						});
							break;
					case ResponseCodes.ADD_POST_USER_DOESNT_EXISTS:
						((Activity) this.context).runOnUiThread(new Runnable() {
				            public void run() {
				            	AddPostAT.this.callback.error(message);
				            }
						});
						break;
					case ResponseCodes.ADD_POST_INSTALLATION_DOESNT_MATCH_USER:
						((Activity) this.context).runOnUiThread(new Runnable() {
				            public void run() {
				            	AddPostAT.this.callback.error(message);
				            }
						});
						break;
					case ResponseCodes.ADD_POST_POST_ADDED_SUCCESFULLY:
						((Activity) this.context).runOnUiThread(new Runnable() {
				            public void run() {
				            	try {
				            		
				            		//Si llegara a finalizar bien habria que comprobar si ha metido tags o no
				            		ArrayList<TagHolder> tagsArray = new ArrayList<TagHolder>();
				            		
				            		// Tags are optional. If data has no tags array, or an entry
				            		// lacks username or id, the inner catch stops the loop and
				            		// keeps the tags read so far. For example
				            		// [{"username":"a","id":4},{"username":"b"}] yields one
				            		// TagHolder, and done is still called.
				            		try{
				            		
					            		JSONArray tags = data.getJSONArray("tags");
					            		for (int j = 0; j < tags.length(); j++){
					            			
					            			JSONObject o = tags.getJSONObject(j);
				            				tagsArray.add(new TagHolder(o.getString("username"), o.getInt("id")));
				            				
					            		}
					            		
				            		}catch(Exception e){
				            			e.printStackTrace();
				            		}
				            		
									// The post id is required, so if it is missing the
									// JSONException goes to error(String) instead of done.
									AddPostAT.this.callback.done(data.getInt("id"), tagsArray);
								} catch (JSONException e) {
									Log.wtf("AddPost", "Mando error");
									AddPostAT.this.callback.error(e.getMessage());
									e.printStackTrace();
								}
				            }
						});
						break;
				}
			} catch (final Exception e) {
				((Activity) this.context).runOnUiThread(new Runnable() {
		            public void run() {
		            	AddPostAT.this.callback.error(e.getMessage());
		            }
				});
				e.printStackTrace();
			}
    	}
    	else{
    		((Activity) this.context).runOnUiThread(new Runnable() {
	            public void run() {
	            	// Reached when doInBackground returned null, which happens when the caught
	            	// exception had no message.
	            	AddPostAT.this.callback.error("No responce");
	            }
	        });
    	}
    }
}
