package org.wso2.carbon.user.api;

/**
 * Stand-in for the host's user store exception.
 */
public class UserStoreException extends Exception {

    public UserStoreException(String message) {
        super(message);
    }
}
