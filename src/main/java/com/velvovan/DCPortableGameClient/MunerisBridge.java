/*
 * Static bridge between native game code and the Muneris SDK, Facebook and in-app purchases.
 * Native code calls the public static methods to load and show ads, offers and takeovers, log
 * events, request purchases and send Facebook requests and dialogs. SDK and Facebook callbacks
 * that reach the host activities are passed to the matching JNI methods, sometimes after reshaping
 * the data into JSON. Host activities and listeners are held as weak references that the setters
 * must fill before the calls that use them. Facebook calls also share the last Facebook instance
 * seen by a callback and a request counter. UI work goes through the host's runOnMainThread, and
 * network work runs on an AsyncTask.
 */
package com.velvovan.DCPortableGameClient;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.android.Facebook;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import muneris.android.core.Muneris;
import muneris.android.core.api.ApiParams;
import muneris.android.core.messages.CreditsMessage;
import muneris.android.core.messages.Message;
import muneris.android.core.messages.MessageType;
import muneris.android.core.messages.TextMessage;
import muneris.android.core.plugin.Listeners.MessagesListener;
import muneris.android.core.plugin.Listeners.OffersListener;
import muneris.android.core.plugin.Listeners.TakeoverListener;
import muneris.android.iap.Iap;

import org.OpenUDID.OpenUDID_manager;
import org.cocos2d.utils.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MunerisBridge 
{
	private static WeakReference<IMunerisBridgeAdHost> sHostActivity = null;
	private static WeakReference<Activity> sTargetActivity = null;
	
	private static WeakReference<OffersListener> sOffersListener = null;
	private static WeakReference<TakeoverListener> sTakeoverListener = null;
	private static WeakReference<MessagesListener> sMessagesListener = null;

	private static WeakReference<IFacebookHost> sFacebookHost = null;
	/**
	 * Filled by whichever onFb* callback ran last; it stays null until one of them runs.
	 */
	private static Facebook mFacebook = null;
	
	private static Facebook.DialogListener sFBDialogListener = null;
	/**
	 * Incremented before each Facebook request, so the first id is 1. Ids therefore never collide
	 * with the -1 that means no request was made.
	 */
	private static int sFBRequestId = 0;
	
	public static void setAdHostActivity(IMunerisBridgeAdHost hostActivity)
	{
		sHostActivity = new WeakReference<IMunerisBridgeAdHost> (hostActivity);
	}
	
	public static void setTargetActivity(Activity targetActivity)
	{
		sTargetActivity = new WeakReference<Activity> (targetActivity);
	}
	
	public static void setOffersListener(OffersListener offersListener)
	{
		sOffersListener = new WeakReference<OffersListener> (offersListener);
	}
	
	public static void setMessagesListener(MessagesListener messagesListener)
	{
		sMessagesListener = new WeakReference<MessagesListener> (messagesListener);
	}
	
	public static void setTakeoverListener(TakeoverListener takeoverListener)
	{
		sTakeoverListener = new WeakReference<TakeoverListener> (takeoverListener);
	}
	
	public static void setFacebookHostActivity(IFacebookHost fbhost)
	{
		sFacebookHost = new WeakReference<IFacebookHost> (fbhost);
	}
	
	public native static void onSimSimiChatSuccess(String response);
	public native static void onSimSimiChatFailure (String error);
	
	/**
	 * Runs the Muneris "talk" API call off the calling thread, passing text and language as
	 * parameters. The target activity is the call's listener, so the reply reaches native code
	 * through that activity. If setting up or running the call throws, the exception text goes
	 * straight to onSimSimiChatFailure.
	 */
	public static void sendSimSimiChat(String text, String lang)
	{
		new AsyncTask<String, Void, Void>()
		{
	        @Override
	        protected Void doInBackground(String... params) 
	        {
	        	try
	        	{
		        	ApiParams p = new ApiParams();
		        	p.addParams("text", params[0]);
		        	p.addParams("lang", params[1]);
		        	
			        Muneris.INSTANCE.getApiManager()
		                .Api()
		                .withMethod("talk")
		                .withParams(p)
		                .withListeners(((DCPortableGameClient)sTargetActivity.get()))
		                .run();
	        	}
	        	catch (Exception ex)
	        	{
	        		ex.printStackTrace();
	        		onSimSimiChatFailure(ex.toString());
	        	}
		        return null;
	        } 
	    }.execute(text, lang);
	}
	
	public static boolean isReady ()
	{
		return Muneris.isReady();
	}
	
	/**
	 * Returns the Muneris envars as a JSON string. It returns null if the SDK instance, its envars
	 * holder or the envars object inside it is missing.
	 */
	public static String getEnvars()
	{
		if (Muneris.INSTANCE != null)
		{
			if(Muneris.INSTANCE.getEnvars()!=null)
			{
				if(Muneris.INSTANCE.getEnvars().getEnvars()!=null)
				{
					return Muneris.INSTANCE.getEnvars().getEnvars().toString();
				}
			}	
			
		}
		
		return null;
	}
	
	public static void initOpenUDID()
	{
		OpenUDID_manager.sync(sTargetActivity.get());
	}
	
	public static String getOpenUDID()
	{
		return OpenUDID_manager.getOpenUDID();
	}
	
	public static String getMunerisID()
	{
		return Muneris.INSTANCE.getMunerisContext().getDeviceId().getInstallId();
	}

	public static void showOffers()
	{
		Muneris.showOffers(sOffersListener.get(), sTargetActivity.get());
	}

	public static boolean hasOffers()
	{
		return Muneris.hasOffers();
	}
	
	public static void loadBanner(String zone)
	{
		// Only tests whether setAdHostActivity was ever called. The host is passed as both the ad
		// listener and the activity, so it must be an Activity.
		if(null != sHostActivity)
		{
			Muneris.loadAd(zone, sHostActivity.get(), (Activity)sHostActivity.get());
		}
	}

	public static void showBanner(int alignment, boolean animated)
	{
		if(null != sHostActivity)
		{
			// Maps alignment 0 to TOP and 1 to BOTTOM; any other value, such as 5, keeps the
			// BOTTOM default.
			BANNER_POSITION pos = BANNER_POSITION.BOTTOM;
			if(alignment == 0){
				pos = BANNER_POSITION.TOP;
			}
			else if(alignment == 1){
				pos = BANNER_POSITION.BOTTOM;
			}
			sHostActivity.get().showMunerisAds(pos, animated);
		}
	}
	
	public static void hideBanner(boolean animated)
	{
		if(null != sHostActivity)
		{
			sHostActivity.get().hideMunerisAds(animated);
		}
	}

	public static boolean hasTakeover(String zone)
	{
		// Reports true for every zone, whatever the argument.
		return true;
	}

	public static boolean hasMoreApps()
	{
		return Muneris.hasMoreApps();
	}
	
	public static void showTakeover(String zone)
	{
		// Does nothing until setTakeoverListener has been called.
		if(null != sTakeoverListener)
		{
			Muneris.loadTakeover(zone, sTakeoverListener.get(), sTargetActivity.get());
		}
	}

	public static void checkMessages()
	{
		if(null != sMessagesListener)
		{
			// Only credits and text messages are requested, which matches the two cases
			// didReceivedMessages turns into JSON.
			Muneris.checkMessages(sMessagesListener.get(), MessageType.Credits, MessageType.Text);
		}
	}

	/**
	 * Turns a flat JSON object string into a string map and logs it under eventName. An empty
	 * string logs the event with no parameters. Malformed JSON prints the input and logs nothing.
	 */
	public static void logEvent(String eventName, String jsonStr)
	{
		try
		{
			HashMap<String,String> para=new HashMap<String,String>();
			
			if(jsonStr.length()>0)
			{
				JSONObject myjson = new JSONObject(jsonStr);
				JSONArray nameArray=myjson.names();
					
				// names() is null for an empty object
				for(int i = 0; nameArray != null && i < nameArray.length(); i++)
				{
					String key = nameArray.getString(i);
				    // getString also turns a number such as 3 into the string "3", so every
				    // parameter value arrives as a string.
				    String value = myjson.getString(key);
				    para.put(key, value);
				}
			}
			Muneris.logEvent(eventName,para);
		}
		catch (JSONException e) {
	        System.out.println("jsonStr("+jsonStr.length()+"):"+jsonStr+"|");
			e.printStackTrace();
		}
	}
	
	/**
	 * The purchase is started through the activity's runOnMainThread rather than on the caller's
	 * thread. The activity also serves as the purchase listener.
	 */
	public static void requestIAP(final String sku)
	{
		((DCPortableGameClient)sTargetActivity.get()).runOnMainThread(new Runnable() {
			public void run() {
				Iap.requestPurchase(sku, (DCPortableGameClient)sTargetActivity.get());
			}
		});
	}
	
	public static void iapSuccess(String skuNo)
	{
		iapSuccessJNI(skuNo);
	}
	
	public static void iapFailed(String skuNo, String error)
	{
		iapFailedJNI(skuNo, error);
	}
	
	public static void iapCancelled(String skuNo)
	{
		iapCancelledJNI(skuNo);
	}
	
	public static void actionComplete(String action)
	{
		Muneris.actionComplete(action);
	}
	
	public static void showCustomerSupport()
	{
		Muneris.showCustomerSupport(sTargetActivity.get());
	}
	
	public static void showMoreApps()
	{
		Muneris.showMoreApps(sTargetActivity.get());
	}

	
	private native static boolean shouldShowTakeoverJNI();
	public static boolean shouldShowTakeover()
	{
		return shouldShowTakeoverJNI();
	}
	
	private native static void didReceivedMessagesJNI(String messagesJSONArrayString);
	/**
	 * Packs the received messages into one JSON array string for native code. Credits messages
	 * become type 2 with credits and reason. Text messages become type 1 with subj and text. Any
	 * other message type is left out.
	 */
	public static void didReceivedMessages(List<Message> messages)
	{
		JSONArray msgList = new JSONArray();
		for(Message msg:messages)
		{
			switch(msg.getType()){
				case Credits:
					CreditsMessage creditsMessage = (CreditsMessage)msg;
					JSONObject cmsg = new JSONObject();
					JSONObject cmsgBody = new JSONObject();
					try {
						cmsgBody.put("credits", creditsMessage.getCredits());
						cmsgBody.put("reason", creditsMessage.getReason());
						cmsg.put("MunerisMessageType", 2);
						cmsg.put("body", cmsgBody);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// If a put fails, the partly filled object is still added to the array.
					msgList.put(cmsg);
					break;
				case Text:
					TextMessage textMessage = (TextMessage)msg;
					JSONObject tmsg = new JSONObject();
					JSONObject tmsgBody = new JSONObject();
					try {
						// A null subject or text is sent as an empty string, so native code always
						// finds both keys.
						if(textMessage.getSubject()!=null)
						{
							tmsgBody.put("subj", textMessage.getSubject());
						}
						else
						{
							tmsgBody.put("subj","");
						}
						if(textMessage.getText()!=null)
						{
							tmsgBody.put("text",textMessage.getText());	
						}
						else
							tmsgBody.put("text", "");
						tmsg.put("MunerisMessageType", 1);
						tmsg.put("body", tmsgBody);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					msgList.put(tmsg);
					
					break;
			}
		}
		
		didReceivedMessagesJNI(msgList.toString());
	}
	
	private native static void didReceiveAdsJNI();
	public static void didReceiveAds()
	{
		// The host lays out the ad view before native code hears that an ad arrived.
		sHostActivity.get().layoutMunerisAds();
		didReceiveAdsJNI();
	}
	
	private native static void didFailToReceiveAdsJNI();
	public static void didFailToReceiveAds()
	{
		didFailToReceiveAdsJNI();
	}
	
	private native static void didFinishedLoadingTakeoverJNI();
	public static void didFinishedLoadingTakeover()
	{
		didFinishedLoadingTakeoverJNI();
	}

	private native static void didFailToLoadTakeoverJNI();
	public static void didFailToLoadTakeover()
	{
		didFailToLoadTakeoverJNI();
	}

	private native static void didDismissTakeoverJNI();
	public static void didDismissTakeover()
	{
		didDismissTakeoverJNI();
	}

	private native static void didClosedOffersViewJNI();
	public static void didClosedOffersView()
	{
		didClosedOffersViewJNI();
	}

	public static void fbLogin ()
	{
		sFacebookHost.get().fbLogin();
	}
	
	public static void fbLogout ()
	{
		sFacebookHost.get().fbLogout();
	}
	
	private native static void onFbReadyJNI();
	private native static void onFbUserCancelJNI();
	private native static void onFbLogoutJNI();
	private native static void onFbErrorJNI();
	
	/**
	 * Each Facebook callback stores the instance it got before telling native code, so
	 * fbIsLoggedIn, fbAccessToken, fbAppId and the request methods use the latest session.
	 */
	public static void onFbReady (Facebook facebook)
	{
		mFacebook = facebook;
		onFbReadyJNI();
	}
	
	public static void onFbUserCancel (Facebook facebook)
	{
		mFacebook = facebook;
		onFbUserCancelJNI();
	}
	
	public static void onFbLogout (Facebook facebook)
	{
		mFacebook = facebook;
		onFbLogoutJNI();
	}
	
	public static void onFbError (Facebook facebook)
	{
		mFacebook = facebook;
		onFbErrorJNI();
	}
	
	/**
	 * Returns false before any Facebook callback has run; fbAccessToken and fbAppId return null in
	 * that case.
	 */
	public static boolean fbIsLoggedIn ()
	{
		if (mFacebook != null)
			return mFacebook.isSessionValid();
		else
			return false;
	}
	
	public static String fbAccessToken ()
	{
		if (mFacebook != null)
			return mFacebook.getAccessToken();
		else
			return null;
	}
	
	public static String fbAppId ()
	{
		if (mFacebook != null)
			return mFacebook.getAppId();
		else
			return null;
	}

	private native static void onFbRequestJNI(int requestId, String result);
	
	/**
	 * Returns -1 at once when there is no Facebook instance yet. Otherwise it returns a new
	 * request id straight away and reports the reply later through onFbRequestJNI with that same
	 * id. The AsyncTask is created inside runOnMainThread, and the request itself runs in
	 * doInBackground. A null params is sent as an empty JSON object.
	 */
	public static int fbRequestAsync (String graphPath, String params, String httpMethod)
	{
		if (mFacebook == null)
		{
			return -1; 
		}
		
		final String fParams = (params == null ? "{}" : params);
		
		final int fRequestId = ++sFBRequestId;
		
		Runnable task = new Runnable () {
			@Override
			public void run() 
			{
				new AsyncTask<String, Void, String>()
				{
	
		            @Override
		            protected String doInBackground(String... params) 
		            {
		            	String response = null;
		            	
		            	try {
		            		// Any exception leaves response null, so native code gets the request
		            		// id with a null result.
		            		response = mFacebook.request(params[0], fbJsonToBundle(params[1]), params[2]);
		            	} catch (Exception e) {
		            		e.printStackTrace();
		            	}
		            	
		            	return response;
		            }
		            
		            @Override
		            protected void onPostExecute(String result)
		            {
		            	onFbRequestJNI(fRequestId, result);
		            }
		            
		        }.execute(graphPath, fParams, httpMethod);
			}
		};
		
		((DCPortableGameClient)sFacebookHost.get()).runOnMainThread(task);
		
		return fRequestId;
	}
	
	/**
	 * Same flow as the three-argument overload, except the raw bytes are added to the parameter
	 * bundle under dataKey after the JSON parameters are converted.
	 */
	public static int fbRequestAsync (final String graphPath, final String params, final String httpMethod, final String dataKey, final byte[] data)
	{
		if (mFacebook == null)
		{
			return -1; 
		}
		
		final String fParams = (params == null ? "{}" : params);
		
		final int fRequestId = ++sFBRequestId;
		
		Runnable task = new Runnable () {
			@Override
			public void run() 
			{
				new AsyncTask<String, Void, String>()
				{
	
		            @Override
		            protected String doInBackground(String... params) 
		            {
		            	String response = null;
		            	
		            	try {
		            		Bundle param_bundle = fbJsonToBundle(params[1]);
		            		// Put after the JSON conversion, so this byte array replaces any JSON
		            		// entry with the same key.
		            		param_bundle.putByteArray(dataKey, data);
		            		
		            		response = mFacebook.request(params[0], param_bundle, params[2]);
		            	} catch (Exception e) {
		            		e.printStackTrace();
		            	}
		            	
		            	return response;
		            }
		            
		            @Override
		            protected void onPostExecute(String result)
		            {
		            	onFbRequestJNI(fRequestId, result);
		            }
		            
		        }.execute(graphPath, fParams, httpMethod);
			}
		};
		
		((DCPortableGameClient)sFacebookHost.get()).runOnMainThread(task);
		
		return fRequestId;
	}
	
	/**
	 * Opens a Facebook dialog on the host's main thread, with a parameter bundle if params is
	 * given. The Facebook host is cast to Context and to DialogListener, so it must implement
	 * both. If no Facebook instance is set when the task runs, nothing happens.
	 */
	public static void fbDialog (final String action, final String params)
	{
		((DCPortableGameClient)sFacebookHost.get()).runOnMainThread(new Runnable () {
			@Override
			public void run() 
			{
				if (mFacebook != null)
				{
					if (params != null)
					{
						mFacebook.dialog((Context)sFacebookHost.get(), action, fbJsonToBundle(params), (Facebook.DialogListener)sFacebookHost.get());
					}
					else
					{
						mFacebook.dialog((Context)sFacebookHost.get(), action, (Facebook.DialogListener)sFacebookHost.get());
					}
				}
			}
		});
	}
	
	/**
	 * Turns a JSON object string into a Bundle, keeping only string values. For example,
	 * {"name":"a","count":3} gives a bundle holding only name. Strings containing the marker have
	 * it removed and the rest is Base64-decoded into a byte array. On any parse or decode failure,
	 * an empty bundle replaces the partly filled one.
	 */
	public static Bundle fbJsonToBundle (String jsonstr)
	{
		Bundle bundle = null;
		try
		{
			JSONObject json_node = new JSONObject(jsonstr);
			bundle = new Bundle();
			Iterator<String> itr = json_node.keys();
			
			while (itr.hasNext())
			{
				String key = itr.next();
				Object value = json_node.get(key);
				if (value.getClass().equals(String.class))
				{
					String str_value = (String) value;
					// Strings carrying the binary marker hold Base64-encoded data
					if (str_value.contains("[##:BINARY:##]"))
					{
						bundle.putByteArray(key, Base64.decode(str_value.replace("[##:BINARY:##]", "")));
					}
					else
					{
						bundle.putString(key, str_value);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			bundle = new Bundle();
		}
		
		return bundle;
	}
	
	/**
	 * These native dialog callbacks are public and carry no Java wrapper here, so other classes
	 * call them directly.
	 */
	public native static void onFbDialogCompleteJNI(String values);
	public native static void onFbDialogCancelJNI();
	public native static void onFbDialogErrorJNI(String error);
	public native static void onFbDialogFBErrorJNI(String error);
	
	private native static void iapSuccessJNI(String skuNo);
	private native static void iapCancelledJNI(String skuNo);
	private native static void iapFailedJNI(String skuNo, String error);
}
