/*
 * Posts form parameters, with optional headers, through the shared request queue when constructed.
 * The reply is converted to the supplied model object's runtime class and delivered to a
 * LibPostListner with the caller's requestCode. It follows the same request path as
 * PostLibResponse but tags requests with the model's class name. Its listeners reset the queue and
 * cache only when the progress flag, a created dialog and the cache flag all hold. Errors are
 * reported with the decoded body text or an empty string.
 */
package com.nornelio.volly;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.nornelio.app.LibApplication;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostLibResponseLocationService {

	private LibPostListner  listener;
	private	int             requestCode;
	private	String          url;
	private	Context         context;
	/**
	 * Holds the model's fully qualified class name, so onDestroy cancels every queued request
	 * whose model has the same class, whatever its request code.
	 */
	private	String           TAG;
	private Object object;
	private	Map<String,Object> parmas;
	private boolean isProgeress=false;
	private Map<String,String> header;
	private ProgressDialog dialog;
	private boolean isCacheClear=true;

	
	
	public PostLibResponseLocationService(LibPostListner listener, Object clsModel, Context context,
                                          Map<String,Object> parmas, String url, int requestCode) {
		super();
		this.listener    = listener;
		this.requestCode = requestCode;
		this.url  = url;
		this.context     = context;
		this.parmas		 = parmas;
		// header is not a parameter here, so the field stays null and the request goes out without
		// headers.
		this.header		 = header;
		TAG 			 = clsModel.getClass().getName();
		object=clsModel;
		
		startRequest();
	}



	public PostLibResponseLocationService(LibPostListner listener, Object clsModel, Context context,
                                          Map<String,Object> parmas, Map<String,String> header, String url, int requestCode) {
		super();
		this.listener    = listener;
		this.requestCode = requestCode;
		this.url  = url;
		this.context     = context;
		this.parmas		 = parmas;
		this.header		 = header;
		TAG 			 = clsModel.getClass().getName();
		object=clsModel;
		
		startRequest();
	}
	
	
	/**
	 * As in the base constructors, the request is queued before isProgeress and dialog are
	 * assigned.
	 */
	public PostLibResponseLocationService(LibPostListner listener, Object clsModel, Context context,
                                          Map<String,Object> parmas, String url, int requestCode, boolean isProgress) {
		this(listener, clsModel, context, parmas, url, requestCode);
		isProgeress=isProgress;

		// The Material alert theme exists only from API 21, so older devices get the default
		// dialog theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			dialog=new ProgressDialog(context,android.R.style.Theme_Material_Light_Dialog_Alert);
		}else {
			dialog=new ProgressDialog(context);
		}
		dialog.setMessage("Please wait");
		if (isProgeress) {
		}
	}
	
	
	public PostLibResponseLocationService(LibPostListner listener, Object clsModel, Context context,
                                          Map<String,Object> parmas, Map<String,String> header, String url, int requestCode, boolean isProgress) {
		this(listener, clsModel, context, parmas,header, url, requestCode);
		isProgeress=isProgress;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			dialog=new ProgressDialog(context,android.R.style.Theme_Material_Light_Dialog_Alert);
		}else {
			dialog=new ProgressDialog(context);
		}
		dialog.setMessage("Please wait");
		if (isProgeress) {
		}
	}


	public PostLibResponseLocationService(LibPostListner listener, Object clsModel, Context context,
                                          Map<String,Object> parmas, String url, int requestCode, boolean isProgress, boolean isCacheClear) {
		this(listener, clsModel, context, parmas, url, requestCode,isProgress);
		this.isCacheClear=isCacheClear;
	}

	public PostLibResponseLocationService(LibPostListner listener, Object clsModel, Context context,
                                          Map<String,Object> parmas, Map<String,String> header, String url, int requestCode, boolean isProgress, boolean isCacheClear) {
		this(listener, clsModel, context, parmas,header, url, requestCode,isProgress);
		this.isCacheClear=isCacheClear;
	}

	
	
	private void startRequest(){
		GsonRequest<Object> jsObjRequest;
		 // A non-null header map selects the GsonRequest constructor that takes headers, and the
		 // other branch sends parameters only.
		 if (header!=null) {
			 Log.d("Tag","Post reqeust with header "+url);
			    jsObjRequest = new GsonRequest<Object>(Request.Method.POST,
						url, Object.class,
						parmas,header,createSuccessListener(), createErrorListener());
		}else {
			Log.d("Tag","Post reqeust without "+url);
			jsObjRequest = new GsonRequest<Object>(Request.Method.POST,
					url, Object.class,
					parmas,createSuccessListener(), createErrorListener());

		}
	LibApplication.getInstance().addToRequestQueue(jsObjRequest,TAG);

	}
	
	private Response.Listener<Object> createSuccessListener() {
	    return new Response.Listener<Object>() {
	        @Override
	        public void onResponse(Object response) {
				// All three conditions must hold. Instances built through the six- or
				// seven-argument constructors have no dialog, so their replies never cancel or
				// evict anything.
				if (isProgeress && dialog!=null && isCacheClear) {
					onDestroy();
				}
				Log.d("TAG","Response is=>"+response);
	            Gson gson = new Gson();
	            String json = gson.toJson(response); //convert the generic onject to a json str
				Log.d("TAG","Response is 2=>"+json);
	            // Produces an instance of clsModel's runtime class. For example, a Foo passed in
	            // comes back as a Foo filled from JSON keys matching its field names.
	            Object newObject = gson.fromJson(json, object.getClass()); // convert the json str to java object ;
	            listener.onPostResponseComplete(newObject, requestCode);
	        }
	    };
	}

	private Response.ErrorListener createErrorListener() {
	    return new Response.ErrorListener() {
	        public void onErrorResponse(VolleyError error) {
				// Uses the same three-way condition as on success, so a failed request resets only
				// progress-enabled instances whose isCacheClear is true.
				if (isProgeress && dialog!=null && isCacheClear) {
					onDestroy();
				}
				// Stays empty when the error has no network response or no body, and the listener
				// receives an empty string.
				String response="";
				if (error!=null&& error!=null) {
					try {
						if (error.networkResponse!=null&&error.networkResponse.data!=null) {
							response = new String(error.networkResponse.data, "utf-8");
							// The body is parsed only for the log line. The object is thrown away,
							// and response keeps the raw decoded text.
							JSONObject jsonObject = new JSONObject(response);
							Log.d("Tag", "error response " + response + " json object " + jsonObject.toString());
						}
					} catch (JSONException e) {
						// ignored; whatever body was read is still passed on below
					} catch (UnsupportedEncodingException e) {
						// ignored; whatever body was read is still passed on below
					}
				}

	            listener.onPostResponseError( response, requestCode);
	        }
	    };
	}

	  public class MessageAdapter implements JsonSerializer<Object> {
	   public JsonElement serialize(Object message, Type type, JsonSerializationContext jsc) {
	       JsonObject jsonObject = new JsonObject();
	       return jsonObject;
		  	}
		  }
	  
 	public void onDestroy() {
		  // The tag is the model's class name, so this also cancels other pending posts built with
		  // the same model class.
		  LibApplication.getInstance().getRequestQueue().cancelAll(TAG);
		  // Removes only the cache entry keyed by this URL, leaving the rest of the cache in
		  // place.
		  LibApplication.getInstance().getRequestQueue().getCache().remove(url);
	  }
}
