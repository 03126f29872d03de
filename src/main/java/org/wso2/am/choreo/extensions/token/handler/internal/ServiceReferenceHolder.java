/*
 * Holds, in one process-wide singleton, the OSGi services the token handler needs: the extension
 * configuration service, the configuration read from it, and the user realm service. The
 * component's bind and unbind callbacks write these fields, and utility classes read them through
 * getInstance. A getter therefore returns null until the matching bind has run, and again after
 * unbind.
 */
package org.wso2.am.choreo.extensions.token.handler.internal;

import org.wso2.am.choreo.extensions.core.ChoreoExtensionConfiguration;
import org.wso2.am.choreo.extensions.core.ChoreoExtensionConfigurationService;
import org.wso2.carbon.user.core.service.RealmService;

public class ServiceReferenceHolder {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static ServiceReferenceHolder instance = new ServiceReferenceHolder();
    private ChoreoExtensionConfigurationService choreoExtensionConfigurationService;
    private ChoreoExtensionConfiguration choreoExtensionConfiguration;
    private RealmService realmService;


    private ServiceReferenceHolder() {
    }

    public static ServiceReferenceHolder getInstance() {
        return instance;
    }

    public ChoreoExtensionConfigurationService getChoreoExtensionConfigurationService() {
        return choreoExtensionConfigurationService;
    }

    /**
     * The configuration is read once here, when a non-null service is bound, and cleared on unbind.
     * getChoreoExtensionConfiguration returns that snapshot, not a fresh read from the service.
     */
    public void setChoreoExtensionConfigurationService(ChoreoExtensionConfigurationService choreoExtensionConfigurationService) {
        this.choreoExtensionConfigurationService = choreoExtensionConfigurationService;
        if (choreoExtensionConfigurationService != null) {
            this.choreoExtensionConfiguration = choreoExtensionConfigurationService.getChoreoExtensionConfiguration();
        } else {
            this.choreoExtensionConfiguration = null;
        }
    }

    public ChoreoExtensionConfiguration getChoreoExtensionConfiguration() {
        return choreoExtensionConfiguration;
    }

    public RealmService getRealmService() {
        return realmService;
    }

    /**
     * Unbind passes null here, which clears the reference.
     */
    public void setRealmService(RealmService realmService) {
        this.realmService = realmService;
    }

}
