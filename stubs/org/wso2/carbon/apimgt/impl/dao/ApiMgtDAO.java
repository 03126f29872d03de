package org.wso2.carbon.apimgt.impl.dao;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.wso2.carbon.apimgt.api.APIManagementException;
import org.wso2.carbon.apimgt.api.model.ApplicationInfo;

/**
 * Stand-in for the host's API management database: applications by consumer key and the identity
 * providers registered in each organization, held in memory.
 */
public class ApiMgtDAO {

    private static final ApiMgtDAO instance = new ApiMgtDAO();
    private final Map<String, ApplicationInfo> applications = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> organizationIdentityProviders = new ConcurrentHashMap<>();

    public static ApiMgtDAO getInstance() {
        return instance;
    }

    public void addApplication(String consumerKey, ApplicationInfo applicationInfo) {
        applications.put(consumerKey, applicationInfo);
    }

    public void addIdentityProviderToOrg(String organizationId, String idpResourceId) {
        organizationIdentityProviders.computeIfAbsent(organizationId, id -> ConcurrentHashMap.newKeySet())
                .add(idpResourceId);
    }

    /**
     * Lookups here read only the in-memory maps and never throw, unlike the database-backed DAO,
     * which throws APIManagementException on database errors.
     */
    public ApplicationInfo getLightweightApplicationByConsumerKey(String consumerKey) throws APIManagementException {
        return applications.get(consumerKey);
    }

    public boolean isIDPExistInOrg(String organizationId, String idpResourceId) throws APIManagementException {
        return organizationIdentityProviders.getOrDefault(organizationId, Set.of()).contains(idpResourceId);
    }
}
