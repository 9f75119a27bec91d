// Stands in for Amazon Mobile Analytics' EventClient: keeps the global attributes.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.HashMap;
import java.util.Map;

public class EventClient {
    private final Map<String, String> mGlobalAttributes = new HashMap<>();

    public void addGlobalAttribute(String name, String value) {
        mGlobalAttributes.put(name, value);
    }

    public String getGlobalAttribute(String name) {
        return mGlobalAttributes.get(name);
    }
}
