/*
 * Issues tokens for the token-exchange grant, adding two steps before delegating to the base
 * handler's issue. When the extension is configured, it copies claims from the subject token into
 * the context property idp_claims, keeping only names on the configured allow list. The claims
 * come from the token's idp_claims object, or, if that is absent, from every non-registered
 * top-level claim. For the configured client id it also creates the user in the super-tenant store
 * when missing. getIdentityProvider narrows the base lookup so the token's issuer must be
 * registered in the requesting application's organization.
 */
package org.wso2.am.choreo.extensions.token.handler;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.am.choreo.extensions.core.TokenHandlerConfiguration;
import org.wso2.am.choreo.extensions.token.handler.internal.ServiceReferenceHolder;
import org.wso2.am.choreo.extensions.token.handler.utils.ApplicationTokenUtils;
import org.wso2.am.choreo.extensions.token.handler.utils.ChoreoScopeIssuerUtils;
import org.wso2.carbon.apimgt.api.APIAdmin;
import org.wso2.carbon.apimgt.api.APIManagementException;
import org.wso2.carbon.apimgt.api.model.ApplicationInfo;
import org.wso2.carbon.apimgt.impl.APIAdminImpl;
import org.wso2.carbon.identity.application.authentication.framework.util.FrameworkUtils;
import org.wso2.carbon.identity.application.common.model.IdentityProvider;
import org.wso2.carbon.identity.oauth2.IdentityOAuth2Exception;
import org.wso2.carbon.identity.oauth2.dto.OAuth2AccessTokenRespDTO;
import org.wso2.carbon.identity.oauth2.grant.token.exchange.Constants;
import org.wso2.carbon.identity.oauth2.grant.token.exchange.TokenExchangeGrantHandler;
import org.wso2.carbon.identity.oauth2.token.OAuthTokenReqMessageContext;
import org.wso2.carbon.user.api.UserStoreException;
import org.wso2.carbon.user.api.UserStoreManager;
import org.wso2.carbon.user.core.service.RealmService;
import org.wso2.carbon.utils.multitenancy.MultitenantConstants;

/**
 * Handler for the token exchange grant type.
 */
public class ChoreoTokenExchangeGrantHandler extends TokenExchangeGrantHandler {

    private static final Log log = LogFactory.getLog(ChoreoTokenExchangeGrantHandler.class);
    /**
     * Builds a string of the given length from the 52-letter charset. nextFloat lies in [0,1), so
     * scaling by the charset length gives an index from 0 to 51; for example 0.5 gives 26, the
     * first lowercase letter. SecureRandom is used because the result becomes a provisioned user's
     * password.
     */
    private String generateRandomString(int length) {

        StringBuilder randomString = new StringBuilder();
        SecureRandom rnd = new SecureRandom();
        while (randomString.length() < length) {
            int index = (int) (rnd.nextFloat() * TokenHandlerConstants.USER_ID_GEN_RANDOM_CHARSET.length());
            randomString.append(TokenHandlerConstants.USER_ID_GEN_RANDOM_CHARSET.charAt(index));
        }
        return randomString.toString();
    }

    @Override
    public OAuth2AccessTokenRespDTO issue(OAuthTokenReqMessageContext tokReqMsgCtx) throws IdentityOAuth2Exception {
        // Unconfigured, the grant behaves exactly like the base token-exchange handler.
        if (!ChoreoScopeIssuerUtils.isConfigsSet()) {
            if (log.isDebugEnabled()) {
                log.debug("Choreo extension configuration is not set!");
            }
            return super.issue(tokReqMsgCtx);
        }
        String clientId = tokReqMsgCtx.getOauth2AccessTokenReqDTO().getClientId();
        String idpUserId = tokReqMsgCtx.getAuthorizedUser().getAuthenticatedSubjectIdentifier();
        String subjectToken = ApplicationTokenUtils.getSubjectToken(tokReqMsgCtx);

        // A blank subject token, or one that does not yield a signed JWT, skips claim copying
        // without failing the request.
        if (StringUtils.isNotBlank(subjectToken)) {
            SignedJWT signedJWT = ApplicationTokenUtils.getSignedSubjectToken(tokReqMsgCtx);
            if (signedJWT != null) {
                try {
                    JWTClaimsSet claimsSet = signedJWT.getJWTClaimsSet();
                    Map<String, String> claimsToAdd;
                    // An idp_claims object in the subject token takes precedence; only when it is
                    // absent are the token's top-level custom claims used.
                    JSONObject idpClaim = (JSONObject) claimsSet.getClaim(TokenHandlerConstants.IDP_CLAIMS_CLAIM_KEY);
                    if (idpClaim != null) {
                        claimsToAdd = convertToStringMap(idpClaim);
                    } else {
                        claimsToAdd = getCustomClaims(claimsSet.getClaims());
                    }
                    Map<String, String> filteredClaims = filterClaims(claimsToAdd);
                    // Stored under the same idp_claims key, as a String map holding only allowed
                    // claim names.
                    tokReqMsgCtx.addProperty(TokenHandlerConstants.IDP_CLAIMS_CLAIM_KEY, filteredClaims);
                } catch (ParseException e) {
                    throw new IdentityOAuth2Exception("Failed to parse the subject token", e);
                }
            }
        }

        // Provisioning happens only for the configured client id; other clients go straight to the
        // base issue.
        if ((idpUserId != null) && ChoreoScopeIssuerUtils.isClientIdMatching(clientId)) {
            RealmService realmService = ServiceReferenceHolder.getInstance().getRealmService();

            try {
                UserStoreManager userStoreManager =
                        realmService.getTenantUserRealm(MultitenantConstants.SUPER_TENANT_ID).getUserStoreManager();
                // A missing user is added to the super tenant with a random 8-letter password and
                // no roles or claims; the password is not kept anywhere else.
                if (!userStoreManager.isExistingUser(idpUserId)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Adding user " + idpUserId + " to the user store");
                    }
                    userStoreManager.addUser(idpUserId, generateRandomString(8), null, null, null,
                            false);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("User " + idpUserId + " already exists in the user store");
                    }
                }

            } catch (UserStoreException e) {
                // Any user-store failure, including the existence check, aborts issuance.
                throw new IdentityOAuth2Exception("Failed to add user " + idpUserId + " to user store", e);
            }
        }

        return super.issue(tokReqMsgCtx);
    }

    @Override
    protected IdentityProvider getIdentityProvider(OAuthTokenReqMessageContext tokReqMsgCtx, String jwtIssuer,
                                                   String tenantDomain) throws IdentityOAuth2Exception {
        // The base lookup runs first, and its result is returned unchanged when the client id maps
        // to no application.
        IdentityProvider identityProvider = super.getIdentityProvider(tokReqMsgCtx, jwtIssuer, tenantDomain);
        APIAdmin apiAdmin = new APIAdminImpl();
        ApplicationInfo applicationInfo;
        String clientId = tokReqMsgCtx.getOauth2AccessTokenReqDTO().getClientId();
        try {
            applicationInfo = apiAdmin.getLightweightApplicationByConsumerKey(clientId);
        } catch (APIManagementException e) {
            log.error("Error while getting the organization UUID of the client id: " + clientId, e);
            throw new IdentityOAuth2Exception("Error while getting the organization details of the client id: " +
                    clientId, e);
        }
        if (applicationInfo == null) {
            return identityProvider;
        }
        try {
            // Rejects with error code invalid_request when the issuer's IDP resource id is not
            // registered in the application's organization, so a subject token from another
            // organization's IDP cannot be exchanged.
            boolean isIDPExist = apiAdmin.isIDPExistInOrg(applicationInfo.getOrganizationId(),
                    identityProvider.getResourceId());
            if (!isIDPExist) {
                if (log.isDebugEnabled()) {
                    log.debug("No Registered IDP found for the JWT with issuer: " + jwtIssuer +
                            " in the organization: " + applicationInfo.getOrganizationId());
                }
                throw new IdentityOAuth2Exception("invalid_request",
                        "No Registered IDP found for the JWT with issuer: " + jwtIssuer);
            }
        } catch (APIManagementException e) {
            // A failed check is also turned into IdentityOAuth2Exception, so issuance stops
            // instead of going on unchecked.
            log.error("Error while checking IDP: " + identityProvider.getResourceId() +
                    " in the organization: " + applicationInfo.getOrganizationId());
            throw new IdentityOAuth2Exception("Error while checking IDP for the issuer: " + jwtIssuer);
        }
        return identityProvider;
    }

    /**
     * Skips the registered claim names listed by the token-exchange Constants and turns every
     * other non-null claim into a string.
     */
    private static Map<String, String> getCustomClaims(Map<String, Object> customClaims) {

        Map<String, String> customClaimMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : customClaims.entrySet()) {
            String entryKey = entry.getKey();
            boolean isRegisteredClaim = false;

            for (String registeredClaimName : Constants.REGISTERED_CLAIMS) {
                if (registeredClaimName.equals(entryKey)) {
                    isRegisteredClaim = true;
                    break;
                }
            }
            if (!isRegisteredClaim) {
                Object value = entry.getValue();
                if (value instanceof JSONArray) {
                    // Adding multi-valued claims.
                    String multiValueSeparator = FrameworkUtils.getMultiAttributeSeparator();
                    // For example, a value of ["a","b"] becomes a and b joined by the framework's
                    // multi-attribute separator.
                    String multiValuesWithSeparator = StringUtils.join((Collection<?>) value, multiValueSeparator);
                    customClaimMap.put(entry.getKey(), multiValuesWithSeparator);
                } else if (value != null) {
                    // A claim whose value is JSON null has no value to keep.
                    customClaimMap.put(entry.getKey(), value.toString());
                }
            }
        }
        return customClaimMap;
    }

    /**
     * Nested values are stored by toString and null values are dropped, as in getCustomClaims.
     */
    private static Map<String, String> convertToStringMap(JSONObject jsonObject) {

        Map<String, String> map = new HashMap<>();
        if (jsonObject != null) {
            jsonObject.forEach((key, value) -> {
                if (value != null) {
                    map.put(key, value.toString());
                }
            });
        }
        return map;
    }

    private static Map<String, String> filterClaims(Map<String, String> claims) {

        Map<String, String> map = new HashMap<>();
        if (claims != null) {
            TokenHandlerConfiguration tokenHandlerConfiguration =
                    ServiceReferenceHolder.getInstance().getChoreoExtensionConfiguration()
                            .getTokenHandlerConfiguration();

            String allowedClaims = tokenHandlerConfiguration.getTokenExchangeAllowedClaims();
            // The allow list is a comma-separated setting; the regex also strips whitespace around
            // each comma, so " email , name " becomes {email, name}, and any claim not on the list
            // is dropped.
            Set<String> allowedClaimSet =
                    Stream.of(allowedClaims.trim().split("\\s*,\\s*")).collect(Collectors.toSet());
            map = claims.entrySet().stream()
                    .filter(e -> allowedClaimSet.contains(e.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
        return map;
    }
}
