package org.wso2.carbon.identity.application.mgt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.wso2.carbon.identity.application.common.IdentityApplicationManagementException;
import org.wso2.carbon.identity.application.common.model.ServiceProvider;

/**
 * Stand-in for the host's application management service: service providers held in memory by
 * client id. A client with none registered gets a service provider without properties.
 */
public class ApplicationManagementService {

    private static final ApplicationManagementService instance = new ApplicationManagementService();
    private final Map<String, ServiceProvider> serviceProviders = new ConcurrentHashMap<>();

    public static ApplicationManagementService getInstance() {
        return instance;
    }

    public void addServiceProvider(String clientId, ServiceProvider serviceProvider) {
        serviceProviders.put(clientId, serviceProvider);
    }

    public ServiceProvider getServiceProviderByClientId(String clientId, String clientType, String tenantDomain)
            throws IdentityApplicationManagementException {
        return serviceProviders.getOrDefault(clientId, new ServiceProvider());
    }
}
