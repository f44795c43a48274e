/*
 * Sends a POST with form parameters, and optional headers, through the shared request queue as
 * soon as an instance is built. The reply is converted into the runtime type of the supplied model
 * object and passed to a LibPostListner. Constructors without a header map build a request without
 * headers. The isProgress variants also create a themed progress dialog and may show it. The
 * isCacheClear variants choose whether a reply cancels same-tagged requests and evicts this URL
 * from the cache. Both listeners dismiss the dialog first, reset if asked, and report with the
 * caller's requestCode.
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

public class PostLibResponse {

	private	LibPostListner  listener;
	private	int             requestCode;
	private	String          url;
	private	Context         context;
	/**
	 * Holds the request code as text, so requests started with the same code share a tag and
	 * cancel each other in onDestroy.
	 */
	private	String          TAG;
	private Object object;
	private	Map<String,Object> parmas;
	private boolean isProgeress=false;
	private Map<String,String> header;
	private ProgressDialog dialog;
	private boolean isCacheClear=true;

	
	
	public PostLibResponse(LibPostListner listener,Object clsModel,Context context,
            Map<String,Object> parmas,String url,int requestCode) {
		super();
		this.listener    = listener;
		this.requestCode = requestCode;
		this.url  = url;
		this.context     = context;
		this.parmas		 = parmas;
		// This constructor has no header parameter, so the field keeps its null default and
		// startRequest takes the branch without headers.
		this.header		 = header;
		TAG 			 = ""+requestCode;
		object=clsModel;
		
		startRequest();
	}



	public PostLibResponse(LibPostListner listener,Object clsModel,Context context,
			Map<String,Object> parmas,Map<String,String> header,String url,int requestCode) {
		super();
		this.listener    = listener;
		this.requestCode = requestCode;
		this.url  = url;
		this.context     = context;
		this.parmas		 = parmas;
		this.header		 = header;
		TAG 			 = ""+requestCode;
		object=clsModel;
		
		startRequest();
	}
	
	
	public PostLibResponse(LibPostListner listener,Object clsModel,Context context,
						   Map<String,Object> parmas,String url,int requestCode,boolean isProgress) {
		// The request is already queued when this call returns. isProgeress and dialog are set
		// later, which matters only to the listeners that read them at delivery time.
		this(listener, clsModel, context, parmas, url, requestCode);
		isProgeress=isProgress;

		// The Material alert theme exists only from API 21, so older devices fall back to the
		// default dialog theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			dialog=new ProgressDialog(context,android.R.style.Theme_Material_Light_Dialog_Alert);
		}else {
			dialog=new ProgressDialog(context);
		}
		dialog.setMessage("Please wait");
		if (isProgeress) {
			dialog.show();
		}
	}
	
	
	public PostLibResponse(LibPostListner listener,Object clsModel,Context context,
			Map<String,Object> parmas,Map<String,String> header,String url,int requestCode,boolean isProgress) {
		this(listener, clsModel, context, parmas,header, url, requestCode);
		isProgeress=isProgress;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			dialog=new ProgressDialog(context,android.R.style.Theme_Material_Light_Dialog_Alert);
		}else {
			dialog=new ProgressDialog(context);
		}
		dialog.setMessage("Please wait");
		if (isProgeress) {
			dialog.show();	
		}
	}


	public PostLibResponse(LibPostListner listener,Object clsModel,Context context,
			Map<String,Object> parmas,String url,int requestCode,boolean isProgress,boolean isCacheClear) {
		this(listener, clsModel, context, parmas, url, requestCode,isProgress);
		this.isCacheClear=isCacheClear;
	}

	public PostLibResponse(LibPostListner listener,Object clsModel,Context context,
			Map<String,Object> parmas, Map<String,String> header,String url,int requestCode,boolean isProgress,boolean isCacheClear) {
		this(listener, clsModel, context, parmas,header, url, requestCode,isProgress);
		this.isCacheClear=isCacheClear;
	}

	
	
	private void startRequest(){
		GsonRequest<Object> jsObjRequest;
		 // A non-null header map selects the GsonRequest constructor that takes headers. Both
		 // branches pass Object.class, so the body is first parsed generically.
		 if (header!=null) {
			 Log.d("Tag","requestCode="+requestCode+"Post reqeust with header "+url);
			    jsObjRequest = new GsonRequest<Object>(Request.Method.POST,
						url, Object.class,
						parmas,header,createSuccessListener(), createErrorListener());
		}else {
			Log.d("Tag","requestCode="+requestCode+"Post reqeust without "+url);
			jsObjRequest = new GsonRequest<Object>(Request.Method.POST,
					url, Object.class,
					parmas,createSuccessListener(), createErrorListener());

		}

		Log.d("startRequest", ">" + TAG);

	LibApplication.getInstance().addToRequestQueue(jsObjRequest,TAG);

	}
	
	private Response.Listener<Object> createSuccessListener() {
	    return new Response.Listener<Object>() {
	        @Override
	        public void onResponse(Object response) {
				if (isProgeress) {
					if(dialog!=null){dialog.dismiss();}
				}

				if (isCacheClear) {
					// The reset runs before the listener, so a follow-up request from the callback
					// is not cancelled, even if it uses the same code.
					onDestroy();
				}
				Log.d("TAG","url=>"+url);
				Log.d("TAG","Response is=>"+response);
	            Gson gson = new Gson();
	            String json = gson.toJson(response); //convert the generic onject to a json str
				Log.d("TAG","requestCode="+requestCode+"  Response is 2=>"+json);
	            // Produces an instance of clsModel's runtime class. For example, a Foo passed in
	            // gives back a Foo whose fields are filled from matching JSON keys.
	            Object newObject = gson.fromJson(json, object.getClass()); // convert the json str to java object ;
	            listener.onPostResponseComplete(newObject, requestCode);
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
				// Stays empty when the error carries no network response or no body, so the
				// listener then receives an empty string.
				String response="";
				if (error!=null&& error!=null) {
					try {
						if (error.networkResponse!=null&&error.networkResponse.data!=null) {
							response = new String(error.networkResponse.data, "utf-8");
							// The body is parsed only so it can be logged as JSON. The parsed
							// object is thrown away, and response keeps the raw decoded text.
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
	  LibApplication.getInstance().getRequestQueue().cancelAll(TAG);
	   // Removes only the cache entry keyed by this URL, instead of clearing the whole cache.
	   LibApplication.getInstance().getRequestQueue().getCache().remove(url);
	  }
}
