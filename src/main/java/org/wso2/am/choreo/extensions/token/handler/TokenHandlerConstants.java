/*
 * Shared names for claims, request parameters and context properties used by the token handlers,
 * plus the letters used for generated user passwords.
 */
package org.wso2.am.choreo.extensions.token.handler;

/**
 * Constants used by the token handler.
 */
public class TokenHandlerConstants {

    /**
     * Read as a claim from the subject token, and reused as the context property key for the
     * filtered claims.
     */
    public static final String IDP_CLAIMS_CLAIM_KEY = "idp_claims";
    public static final String ORG_CLAIMS_CLAIM_KEY = "organization";
    public static final String ORG_ID_CLAIMS_CLAIM_KEY = "uuid";
    public static final String ORG_HANDLE_CLAIMS_CLAIM_KEY = "handle";
    public static final String APP_ORG_ID_NAME = "orgId";
    public static final String APP_ORG_HANDLE_NAME = "orgHandle";

    /**
     * Letters only, 52 in all, so generateRandomString indexes it from 0 to 51.
     */
    public static final String USER_ID_GEN_RANDOM_CHARSET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    public static final String SUBJECT_TOKEN = "subject_token";
    public static final String TOKEN_CLAIM_GROUPS = "groups";
    public static final String TOKEN_CLAIM_SCOPE = "scope";
    /**
     * A single space, matching the space-separated scope claim that ChoreoScopeIssuer splits.
     */
    public static final String SCOPE_SEPARATOR = " ";
    public static final String SIGNED_JWT = "signed_jwt";
    public static final String KEY_MANAGER_CONFIG_GW_ENVIRONMENT = "gatewayEnvironments";
    public static final String KEY_MANAGER_API_ENV_NAME = "apiEnvName";
    public static final String TOKEN_AUD_ALLOWED_ENV_PREFIX = "choreo:environment:";
}
