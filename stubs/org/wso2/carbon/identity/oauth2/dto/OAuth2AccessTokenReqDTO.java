package org.wso2.carbon.identity.oauth2.dto;

import org.wso2.carbon.identity.oauth2.model.RequestParameter;

/**
 * Stand-in for the host's token request: client id, requested scopes and request parameters.
 */
public class OAuth2AccessTokenReqDTO {

    private String clientId;
    /**
     * Empty by default in this stub, whereas the public class leaves it null until set.
     */
    private String[] scope = new String[0];
    private RequestParameter[] requestParameters = new RequestParameter[0];

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String[] getScope() {
        return scope;
    }

    public void setScope(String[] scope) {
        this.scope = scope;
    }

    public RequestParameter[] getRequestParameters() {
        return requestParameters;
    }

    public void setRequestParameters(RequestParameter[] requestParameters) {
        this.requestParameters = requestParameters;
    }
}
