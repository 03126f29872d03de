package org.wso2.carbon.identity.oauth2.model;

/**
 * Stand-in for the host's token request parameter: a key with its values.
 */
public class RequestParameter {

    private final String key;
    private final String[] value;

    public RequestParameter(String key, String... value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String[] getValue() {
        return value;
    }
}
