package org.wso2.carbon.user.core.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.wso2.carbon.user.api.UserRealm;
import org.wso2.carbon.user.api.UserStoreException;

/**
 * Stand-in for the host's realm service: one in-memory user realm per tenant.
 */
public class RealmService {

    private final Map<Integer, UserRealm> userRealms = new ConcurrentHashMap<>();

    public UserRealm getTenantUserRealm(int tenantId) throws UserStoreException {
        return userRealms.computeIfAbsent(tenantId, id -> new UserRealm());
    }
}
