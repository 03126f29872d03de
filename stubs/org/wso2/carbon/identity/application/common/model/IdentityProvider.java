package org.wso2.carbon.identity.application.common.model;

/**
 * Stand-in for the host's identity provider: its resource id.
 */
public class IdentityProvider {

    private final String resourceId;

    public IdentityProvider(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }
}
