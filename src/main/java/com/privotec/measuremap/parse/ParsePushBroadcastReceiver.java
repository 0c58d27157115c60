/*
 * Handles incoming push intents whose JSON payload sits under the "com.parse.Data" extra. Both
 * onReceive and onPushReceive parse it with Jackson and commit the raw JSON plus a
 * "has-parse-push" flag to the "prefs_settings" preferences. When the "is-app-open" preference is
 * true they send a local PARSE_PUSH_RECEIVED broadcast; otherwise they post a notification whose
 * tap opens MainActivity with the payload. If the payload is missing or any step throws, the
 * intent goes to the superclass handler instead.
 */
package com.privotec.measuremap.parse;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privotec.measuremap.main.App;

public class ParsePushBroadcastReceiver extends com.parse.ParsePushBroadcastReceiver {
    public ParsePushBroadcastReceiver() {
        super();
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	// done turns true only after the payload was handled, so a null payload or any caught
    	// exception (a missing extras bundle, malformed JSON in readTree, an unknown activity
    	// class) hands the intent to super.onReceive.
    	boolean done = false;
    	
        SharedPreferences privatePrefs = context.getSharedPreferences("prefs_settings", Context.MODE_PRIVATE); //MODE_PRIVATE makes it private to your app Meaning these prefs can only be used by this app
		try {
			Bundle dataBundle = intent.getExtras();
			String jsonStr = dataBundle.getString("com.parse.Data");
			
			if(jsonStr != null) {
		        ObjectMapper om = new ObjectMapper();
		        JsonNode rootNode = om.readTree(jsonStr);
		        // path() yields a missing node rather than null for an absent key, and asText() on
		        // it returns text instead of throwing, so absent fields do not abort handling.
		        String action = rootNode.path("action").asText();
		        String title = rootNode.path("title").asText();
		        String alertMessage = rootNode.path("message").asText();
		        
		        // commit() writes synchronously, so the stored JSON is already saved before the
		        // broadcast or notification can lead other code to read it.
		        privatePrefs.edit().putBoolean("has-parse-push", true).putString("parse-json", jsonStr).commit();

		        boolean isAppOpen = privatePrefs.getBoolean("is-app-open", false);
		        // When the app is flagged open, only the local broadcast is sent and no
		        // notification is posted, whatever the action.
		        if(isAppOpen) {
		    		Intent loadingFinishedIntent = new Intent("com.privotec.measuremap.action.PARSE_PUSH_RECEIVED");
		    		loadingFinishedIntent.putExtra("/appId", App.APP_ID_AGRO_MMP);
		    		LocalBroadcastManager.getInstance(context).sendBroadcast(loadingFinishedIntent);
		        }
		        else {
		        	  // Only the action "notification" produces a notification here. Other actions
		        	  // are just stored, yet done still becomes true, so the superclass never sees
		        	  // them.
		        	  if( "notification".equals(action) ) {
		                  // The activity class is resolved by name. A ClassNotFoundException is
		                  // caught below and leaves done false, although the preferences were
		                  // already committed.
		                  Intent i = new Intent(context, Class.forName(context.getApplicationContext().getPackageName() + ".main.MainActivity"));
		                  i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                  Bundle b = new Bundle();	
		                  b.putString("com.parse.Data", jsonStr);
		                  i.putExtras(b);
		                  
		                  // With the fixed request code 100 and FLAG_UPDATE_CURRENT, each push
		                  // rewrites the extras of the same pending intent instead of creating a
		                  // new one.
		                  PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 100, i, PendingIntent.FLAG_UPDATE_CURRENT);
		                  
		                  Notification notification = new NotificationCompat.Builder(context).setContentTitle(title)
		                  .setContentText(alertMessage).setContentIntent(pendingIntent)
		                  .setAutoCancel(true).setSmallIcon(getSmallIconId(context, intent))
		                  .setDefaults(Notification.DEFAULT_ALL).build();

		                  NotificationManagerCompat notificationManager = NotificationManagerCompat
		                    .from(context);

		                  // Both methods use the fixed id 5, so a newer push notification replaces
		                  // the one already shown.
		                  notificationManager.notify(5, notification);		        		  
		        	  }
		        }

				done = true;
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(!done)
			super.onReceive(context, intent);
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
    	// Follows the same flow as onReceive, but with no action filter. A closed app always gets
    	// a notification, titled with the application label rather than the payload title, and
    	// without auto-cancel.
    	boolean done = false;
    	
        SharedPreferences privatePrefs = context.getSharedPreferences("prefs_settings", Context.MODE_PRIVATE); //MODE_PRIVATE makes it private to your app Meaning these prefs can only be used by this app
		try {
			Bundle dataBundle = intent.getExtras();
			String jsonStr = dataBundle.getString("com.parse.Data");
			
			if(jsonStr != null) {
		        // The label comes from the manifest application info, so it does not depend on the
		        // payload.
		        String appName = context.getApplicationInfo()
	                .loadLabel(context.getPackageManager()).toString();

		        ObjectMapper om = new ObjectMapper();
		        JsonNode rootNode = om.readTree(jsonStr);
		        String alertMessage = rootNode.path("message").asText();
		        
		        privatePrefs.edit().putBoolean("has-parse-push", true).putString("parse-json", jsonStr).commit();

		        boolean isAppOpen = privatePrefs.getBoolean("is-app-open", false);
		        if(isAppOpen) {
		    		Intent loadingFinishedIntent = new Intent("com.privotec.measuremap.action.PARSE_PUSH_RECEIVED");
		    		loadingFinishedIntent.putExtra("/appId", App.APP_ID_AGRO_MMP);
		    		LocalBroadcastManager.getInstance(context).sendBroadcast(loadingFinishedIntent);
		        }
		        else {
		                  Intent i = new Intent(context, Class.forName(context.getApplicationContext().getPackageName() + ".main.MainActivity"));
		                  i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                  Bundle b = new Bundle();	
		                  b.putString("com.parse.Data", jsonStr);
		                  i.putExtras(b);
		                  
		                  PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 100, i, PendingIntent.FLAG_UPDATE_CURRENT);
		                  
		                  Notification notification = new NotificationCompat.Builder(context).setContentTitle(appName)
		                  .setContentText(alertMessage).setContentIntent(pendingIntent)
		                  .setSmallIcon(getSmallIconId(context, intent))
		                  .setDefaults(Notification.DEFAULT_ALL).build();

		                  NotificationManagerCompat notificationManager = NotificationManagerCompat
		                    .from(context);

		                  notificationManager.notify(5, notification);		        		  

		        }
				done = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
		if(!done)
			super.onPushReceive(context, intent);
    }
}
