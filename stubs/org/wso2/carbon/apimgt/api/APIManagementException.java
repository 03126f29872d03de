package org.wso2.carbon.apimgt.api;

/**
 * Stand-in for the host's API management exception.
 */
public class APIManagementException extends Exception {

    public APIManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
