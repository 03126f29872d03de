package org.wso2.carbon.user.api;

/**
 * Stand-in for the host's user realm of a tenant: its user store.
 */
public class UserRealm {

    private final UserStoreManager userStoreManager = new UserStoreManager();

    public UserStoreManager getUserStoreManager() throws UserStoreException {
        return userStoreManager;
    }
}
