/*
 * Reads the control-plane organization UUID from the token handler configuration cached in
 * ServiceReferenceHolder, so the configuration service must already be bound.
 */
package org.wso2.am.choreo.extensions.token.handler.utils;

import org.wso2.am.choreo.extensions.core.TokenHandlerConfiguration;
import org.wso2.am.choreo.extensions.token.handler.internal.ServiceReferenceHolder;

public class TokenHandlerUtils {

    public static String getChoreoControlPlaneOrgUuid() {
        TokenHandlerConfiguration tokenHandlerConfiguration = ServiceReferenceHolder.getInstance().
                getChoreoExtensionConfiguration().getTokenHandlerConfiguration();
        return tokenHandlerConfiguration.getChoreoControlPlaneOrgUuid();
    }
}
