package org.wso2.carbon.identity.application.common;

/**
 * Stand-in for the host's application management exception.
 */
public class IdentityApplicationManagementException extends Exception {

    public IdentityApplicationManagementException(String message) {
        super(message);
    }
}
