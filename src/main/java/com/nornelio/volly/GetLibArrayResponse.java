/*
 * Sends a GET request for a JSON array through the shared request queue as soon as it is built,
 * then gives the listener an array of the caller's model type. The constructors store the target
 * and can show a progress dialog. They also decide whether the queue and cache are reset
 * afterwards. Each of the two listeners dismisses the dialog, resets if asked, and calls
 * onResponseComplete or onResponseError with the same requestCode. The array passed in is used
 * only as a type sample for Gson.
 */
package com.nornelio.volly;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.nornelio.app.LibApplication;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

public  class GetLibArrayResponse {

	private	LibListner    listener;
	private	int           requestCode;
	private	String        url;
	private	Context       context;
	/**
	 * Holds the runtime class name of the model array and serves as the queue tag, so onDestroy
	 * cancels every queued request with the same array type.
	 */
	private	String        TAG;
	private	Object[]         object;
	private boolean isProgeress=false;
	private ProgressDialog dialog;
	private boolean isCacheClear=true;
	
	public GetLibArrayResponse(LibListner listener,Object[] clsModel,Context context,
							   String url,int requestCode) {
		super();
		this.listener    = listener;
		this.requestCode = requestCode;
		this.url  = url;
		this.context     = context;

		TAG 			 = clsModel.getClass().getName();
		object 			 = clsModel;
		startRequest();
	}


	public GetLibArrayResponse(LibListner listener,Object[] clsModel,Context context,
			String url,int requestCode,boolean isProgress) {
		// startRequest has already queued the request inside this call, so the dialog and flags
		// are set afterwards. The listeners read them only when a response is delivered.
		this(listener, clsModel, context, url, requestCode);
		
		isProgeress=isProgress;
		dialog=new ProgressDialog(context);
		dialog.setMessage("Please wait");
		if (isProgeress) {
			dialog.show();	
		}
		
		 
	}
	
	
	
	public GetLibArrayResponse(LibListner listener,Object[] clsModel,Context context,
			String url,int requestCode,boolean isProgress,boolean isCacheClear) {
		this(listener, clsModel, context, url, requestCode,isProgress);
		this.isCacheClear=isCacheClear;
	}

	
	private void startRequest(){

		GsonRequest<Object> jsObjRequest = new GsonRequest<Object>(Request.Method.GET,
				url, Object.class,
				null,createSuccessListener(), createErrorListener());
		LibApplication.getInstance().addToRequestQueue(jsObjRequest, TAG);
	}
	
	private Response.Listener<Object> createSuccessListener() {
	    return new Response.Listener<Object>() {
	        @Override
	        public void onResponse(Object response) {

				if (isProgeress) {
					if(dialog!=null){dialog.dismiss();}
				}
				if (isCacheClear) {
					// The reset runs before the listener is called, so a new request started from
					// the callback is not cancelled by it.
					onDestroy();
				}
	            Gson gson = new Gson();
	            String json = gson.toJson(response); //convert the generic onject to a json str
	            // The result goes through JSON again because the queue parsed the body into
	            // generic maps and lists. For example, passing an empty Foo[] gives back a Foo[]
	            // filled from the response.
	            Object[] newObject = gson.fromJson(json, object.getClass()); // convert the json str to java object ;
	            listener.onResponseComplete(newObject, requestCode);
	        }
	    };
	}

	private Response.ErrorListener createErrorListener() {
	    return new Response.ErrorListener() {
	        public void onErrorResponse(VolleyError error) {

				if (isProgeress) {
					if(dialog!=null){dialog.dismiss();}
				}

				if (isCacheClear) {
					onDestroy();
				}
				// The error body, or "" when there is none, as the POST variant passes it.
				listener.onResponseError(error.networkResponse != null && error.networkResponse.data != null
						? new String(error.networkResponse.data, StandardCharsets.UTF_8) : "", requestCode);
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
		  // Cancels the requests with this tag, then empties the whole response cache, not only
		  // this URL's entry.
		  LibApplication.getInstance().getRequestQueue().cancelAll(TAG);
		   LibApplication.getInstance().getRequestQueue().getCache().clear();
		  }
	  
}
