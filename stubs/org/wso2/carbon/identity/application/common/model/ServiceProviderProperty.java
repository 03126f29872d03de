package org.wso2.carbon.identity.application.common.model;

/**
 * Stand-in for the host's service provider property: a name and a value.
 */
public class ServiceProviderProperty {

    private final String name;
    private final String value;

    public ServiceProviderProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
