/*
 * Process-wide singleton that holds an API key, a dispatch interval in seconds and a count of
 * active screens. getInstance(Application) creates it on the first call; later calls return the
 * same object and ignore their argument. Screens call increment when they resume and decrement
 * when they pause. The count never drops below zero.
 */
package com.pelrofen.mindr.utils;

import android.app.Application;
import android.content.Context;

public class GoogleAnalyticsSessionManager {
    /**
     * 60 × 60 × 3 = 10800 seconds.
     */
    private static int AUTO_DISPATCH = (60*60*3); //every three hours.
    protected static GoogleAnalyticsSessionManager INSTANCE;
    protected String apiKey;
    protected Integer dispatchIntervalSecs;
    protected int activityCount=0;
    protected Context context;

    protected GoogleAnalyticsSessionManager (String apiKey, int dispatchInterval, Application context){
        this.apiKey = apiKey;
        this.dispatchIntervalSecs = dispatchInterval;
        this.context = context;
    }

    /**
     * Leaves dispatchIntervalSecs null.
     */
    protected GoogleAnalyticsSessionManager(String apiKey, Application context){
        this.apiKey = apiKey;
        this.context = context;
    }

    /**
     * Register activities at onresume, decrement them at onpause.
     */
    public void incrementActivityCount(){
        activityCount++;
    }

    public void decrementActivityCount(){
        // Extra decrements keep the count at 0 instead of going negative.
        activityCount= Math.max(activityCount-1,0); //safe-guard
    }

    public static GoogleAnalyticsSessionManager getInstance(Application context){
        if(INSTANCE == null){
            INSTANCE = new GoogleAnalyticsSessionManager("UA-00000000-0", AUTO_DISPATCH, context);
        }
        return INSTANCE;
    }

	/**
	 * Returns null until getInstance(Application) has been called.
	 */
	public static GoogleAnalyticsSessionManager getInstance() {
		return INSTANCE;
	}
}
