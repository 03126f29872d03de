package org.wso2.carbon.identity.application.common.model;

/**
 * Stand-in for the host's service provider: its properties.
 */
public class ServiceProvider {

    private final ServiceProviderProperty[] spProperties;

    public ServiceProvider(ServiceProviderProperty... spProperties) {
        this.spProperties = spProperties;
    }

    public ServiceProviderProperty[] getSpProperties() {
        return spProperties;
    }
}
