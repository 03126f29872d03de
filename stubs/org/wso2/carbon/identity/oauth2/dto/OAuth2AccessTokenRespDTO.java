package org.wso2.carbon.identity.oauth2.dto;

/**
 * Stand-in for the host's token response; it carries the scopes the token was given.
 */
public class OAuth2AccessTokenRespDTO {

    private final String[] authorizedScopes;

    public OAuth2AccessTokenRespDTO(String[] authorizedScopes) {
        this.authorizedScopes = authorizedScopes;
    }

    public String[] getAuthorizedScopes() {
        return authorizedScopes;
    }
}
