package org.wso2.am.choreo.extensions.core;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * The token handler section of the settings: the console service providers, the control plane
 * organization, the claims a token exchange may carry and the addresses of the two gRPC services.
 */
public class TokenHandlerConfiguration {

    private final List<ChoreoServiceProvider> choreoSpList = new ArrayList<>();
    private final String choreoControlPlaneOrgUuid;
    private final String tokenExchangeAllowedClaims;
    private final boolean authzServiceEnabled;
    private final String authzServiceUrl;
    private final String userServiceUrl;

    /**
     * Reads the section from its JSON object; "authzServiceEnabled" is false unless it is true.
     */
    public TokenHandlerConfiguration(JSONObject settings) {

        JSONArray serviceProviders = (JSONArray) settings.get("choreoServiceProviders");
        if (serviceProviders != null) {
            for (Object serviceProvider : serviceProviders) {
                choreoSpList.add(new ChoreoServiceProvider((JSONObject) serviceProvider));
            }
        }
        choreoControlPlaneOrgUuid = settings.getAsString("choreoControlPlaneOrgUuid");
        tokenExchangeAllowedClaims = settings.getAsString("tokenExchangeAllowedClaims");
        authzServiceEnabled = Boolean.TRUE.equals(settings.get("authzServiceEnabled"));
        authzServiceUrl = settings.getAsString("authzServiceUrl");
        userServiceUrl = settings.getAsString("userServiceUrl");
    }

    public List<ChoreoServiceProvider> getChoreoSpList() {
        return choreoSpList;
    }

    public String getChoreoControlPlaneOrgUuid() {
        return choreoControlPlaneOrgUuid;
    }

    public String getTokenExchangeAllowedClaims() {
        return tokenExchangeAllowedClaims;
    }

    public boolean getAuthzServiceEnabled() {
        return authzServiceEnabled;
    }

    public String getAuthzServiceUrl() {
        return authzServiceUrl;
    }

    public String getUserServiceUrl() {
        return userServiceUrl;
    }
}
