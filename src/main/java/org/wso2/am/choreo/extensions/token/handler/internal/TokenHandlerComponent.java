/*
 * Declarative-services component, started immediately, that wires the token handler into the OSGi
 * runtime. On activation it registers a scope validator and a new instance of itself as services,
 * and keeps both registrations so deactivation can withdraw them. Its two mandatory, dynamic
 * references push the extension configuration service and the realm service into the shared
 * ServiceReferenceHolder on bind and clear them on unbind. This is how the utility classes reach
 * those services.
 */
package org.wso2.am.choreo.extensions.token.handler.internal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.wso2.am.choreo.extensions.core.ChoreoExtensionConfigurationService;
import org.wso2.am.choreo.extensions.token.handler.ChoreoScopeIssuer;
import org.wso2.carbon.identity.oauth2.validators.scope.ScopeValidator;
import org.wso2.carbon.user.core.service.RealmService;

@Component(
        name = "org.wso2.am.choreo.extensions.token.handler",
        immediate = true)
public class TokenHandlerComponent {

    private static final Log log = LogFactory.getLog(TokenHandlerComponent.class);
    /**
     * Handles kept from activate; each stays null if activation never ran, which is why deactivate
     * checks them before unregistering.
     */
    private ServiceRegistration serviceRegistration = null;
    private ServiceRegistration scopeValidatorRegistration = null;

    @Activate
    protected void activate(ComponentContext context) {

        serviceRegistration = context.getBundleContext().registerService(TokenHandlerComponent.class.getName(), new TokenHandlerComponent(), null);
        // Publishes ChoreoScopeIssuer under the ScopeValidator service type with no service
        // properties; the registration is kept for deactivate.
        scopeValidatorRegistration =
                context.getBundleContext().registerService(ScopeValidator.class, new ChoreoScopeIssuer(), null);

        log.info("Choreo token handler component activated successfully");
    }

    @Deactivate
    protected void deactivate(ComponentContext context) {
        if (serviceRegistration != null) {
            serviceRegistration.unregister();
        }
        if (scopeValidatorRegistration != null) {
            scopeValidatorRegistration.unregister();
        }

        log.info("Choreo token handler component deactivated successfully");
    }


    @Reference(
            name = "choreo.extension.config.service",
            service = ChoreoExtensionConfigurationService.class,
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC,
            unbind = "unsetChoreoExtensionConfigurationService")
    protected void setChoreoExtensionConfigurationService(ChoreoExtensionConfigurationService cecService) {
        // A null service is only logged, and the holder keeps whatever it had before, so the
        // cached configuration is not cleared on this path.
        if (cecService == null) {
            log.error("Error while reading choreo extension configuration");
        } else {
            ServiceReferenceHolder.getInstance().setChoreoExtensionConfigurationService(cecService);
            log.info("Choreo extension configuration service bound to the token handler");
        }
    }

    protected void unsetChoreoExtensionConfigurationService(ChoreoExtensionConfigurationService cecService) {
        // Passing null also drops the configuration snapshot cached in the holder.
        ServiceReferenceHolder.getInstance().setChoreoExtensionConfigurationService(null);
        log.info("Choreo extension configuration service unbound from the token handler");
    }

    @Reference(
            name = "user.realm.service",
            service = RealmService.class,
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC,
            unbind = "unsetRealmService")
    protected void setRealmService(RealmService realmService) {
        if (realmService != null && log.isDebugEnabled()) {
            log.debug("Realm service initialized");
        }
        // Stored even when null, unlike the configuration bind above.
        ServiceReferenceHolder.getInstance().setRealmService(realmService);
    }

    protected void unsetRealmService(RealmService realmService) {
        // Clears the holder's realm reference whichever service instance is leaving.
        ServiceReferenceHolder.getInstance().setRealmService(null);
    }
}
