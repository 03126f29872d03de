package org.wso2.carbon.identity.oauth2.token;

import java.util.HashMap;
import java.util.Map;

import org.wso2.carbon.identity.application.authentication.framework.model.AuthenticatedUser;
import org.wso2.carbon.identity.oauth2.dto.OAuth2AccessTokenReqDTO;

/**
 * Stand-in for the host's token request context: the request, the authorized user, the scopes
 * granted so far and the properties that handlers pass along.
 */
public class OAuthTokenReqMessageContext {

    private final OAuth2AccessTokenReqDTO oauth2AccessTokenReqDTO;
    private final Map<String, Object> properties = new HashMap<>();
    private AuthenticatedUser authorizedUser;
    private String[] scope;

    public OAuthTokenReqMessageContext(OAuth2AccessTokenReqDTO oauth2AccessTokenReqDTO) {
        this.oauth2AccessTokenReqDTO = oauth2AccessTokenReqDTO;
        // This stub copies the request's scopes on construction, whereas the public class leaves
        // scope null until setScope is called.
        this.scope = oauth2AccessTokenReqDTO.getScope();
    }

    public OAuth2AccessTokenReqDTO getOauth2AccessTokenReqDTO() {
        return oauth2AccessTokenReqDTO;
    }

    public AuthenticatedUser getAuthorizedUser() {
        return authorizedUser;
    }

    public void setAuthorizedUser(AuthenticatedUser authorizedUser) {
        this.authorizedUser = authorizedUser;
    }

    public String[] getScope() {
        return scope;
    }

    public void setScope(String[] scope) {
        this.scope = scope;
    }

    public void addProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }
}
