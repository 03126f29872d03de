package org.wso2.am.choreo.extensions.core;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * A console service provider: its client id and the scopes it may be given.
 */
public class ChoreoServiceProvider {

    private final String clientId;
    private final String[] scopes;

    public ChoreoServiceProvider(JSONObject settings) {

        clientId = settings.getAsString("clientId");
        JSONArray scopeArray = (JSONArray) settings.get("scopes");
        scopes = scopeArray == null ? new String[0] : scopeArray.toArray(new String[0]);
    }

    public String getClientId() {
        return clientId;
    }

    public String[] getScopes() {
        return scopes;
    }
}
