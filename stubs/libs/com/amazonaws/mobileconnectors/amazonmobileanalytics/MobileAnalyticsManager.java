// Stands in for Amazon Mobile Analytics' MobileAnalyticsManager: one instance per app id.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.Map;

public class MobileAnalyticsManager {
    private static final Map<String, MobileAnalyticsManager> sInstances = new HashMap<>();
    private final EventClient mEventClient = new EventClient();

    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context, String appId,
            Regions region, AWSCredentialsProvider credentialsProvider, AnalyticsConfig config) {
        return sInstances.computeIfAbsent(appId, id -> new MobileAnalyticsManager());
    }

    public EventClient getEventClient() {
        return mEventClient;
    }
}
