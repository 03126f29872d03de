package org.wso2.carbon.identity.oauth2.validators;

/**
 * Stand-in for the host's introspection request context; the plug-in reads nothing from it.
 */
public class OAuth2TokenValidationMessageContext {
}
