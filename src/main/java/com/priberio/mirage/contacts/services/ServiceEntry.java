/*
 * Holds one service's settings as string properties under fixed keys and parses the numeric and
 * boolean ones on read. Instances are serialized as part of the ServiceContactsManager map.
 */
package com.priberio.mirage.contacts.services;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceEntry implements Serializable {
    private static final long serialVersionUID = -920743804146131427L;
    private Map<String, String> properties;
    
    private final String name = "Name";
    private final String packageName = "PackageName";
    private final String storeLink = "StoreLink";
    private final String numberOfEntrancesForAdding = "NumberOfEntrancesForAdding";
    private final String addAutomatically = "AddAutomatically";
    
    public ServiceEntry() {
        properties = new HashMap<String, String>();
    }
    
    /**
     * Any key is accepted and a repeated key overwrites the old value, but only the five named
     * keys are read back by the getters.
     */
    public final void setProperty(String propertyName, String propertyValue) {
        properties.put(propertyName, propertyValue);
    }
    
    public final String getName() {
        return properties.get(name);
    }
    
    public final String getPackageName() {
        return properties.get(packageName);
    }
    
    public final String getStoreLink() {
        return properties.get(storeLink);
    }
    
    public final int getNumberOfEntrancesForAdding() {
        String result = properties.get(numberOfEntrancesForAdding);
        
        // Throws NumberFormatException on non-numeric text; an absent value gives 0, and "3" gives
        // 3.
        return result != null ? Integer.valueOf(result) : 0;
    }
    
    public final boolean isAddAutomatically() {
        String result = properties.get(addAutomatically);
        
        // Only "true", in any letter case, yields true; "yes" or "1" yield false.
        return result != null ? Boolean.valueOf(result) : false;
    }

    public static String buildClientMessage() {
        JSONObject jsonMessage = new JSONObject();

        try {
            jsonMessage.put("to", "client");
        } catch(JSONException e) {
        }
        
        // Always yields the one-key object {"to":"client"}.
        return jsonMessage.toString();
    }
}
