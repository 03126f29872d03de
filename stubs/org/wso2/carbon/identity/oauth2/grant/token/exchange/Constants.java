package org.wso2.carbon.identity.oauth2.grant.token.exchange;

/**
 * Stand-in for the host's token-exchange constants: the registered JWT claim names.
 */
public class Constants {

    public static final String[] REGISTERED_CLAIMS = {"iss", "sub", "aud", "exp", "nbf", "iat", "jti"};
}
