package org.wso2.carbon.user.api;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's user store: user names held in memory. Credentials, roles and claims
 * are not kept.
 */
public class UserStoreManager {

    private final Set<String> users = ConcurrentHashMap.newKeySet();

    public boolean isExistingUser(String userName) throws UserStoreException {
        return users.contains(userName);
    }

    public void addUser(String userName, Object credential, String[] roleList, Map<String, String> claims,
                        String profileName, boolean requirePasswordChange) throws UserStoreException {
        if (!users.add(userName)) {
            throw new UserStoreException("User " + userName + " already exists");
        }
    }
}
