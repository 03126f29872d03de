package org.wso2.carbon.identity.oauth2.authz;

/**
 * Stand-in for the host's authorize-flow request context; the plug-in reads nothing from it.
 */
public class OAuthAuthzReqMessageContext {
}
