/*
 * Decides which scopes a token request may receive and writes the result into the request context
 * with setScope; authorization and introspection requests are approved unchanged. The
 * token-request check takes one of two routes. When the client belongs to the system organization,
 * it asks remote scope services by client, by organization or by enterprise groups, and turns
 * their gRPC failures into IdentityOAuth2Exception. Otherwise it reads the subject token from the
 * request, keeps the requested scopes the token already carries, and asks the group-based
 * authorization service only for the rest. The private helpers parse the subject token's groups
 * and scope claims and turn lists into arrays.
 */
package org.wso2.am.choreo.extensions.token.handler;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import io.grpc.StatusRuntimeException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minidev.json.JSONArray;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.am.choreo.extensions.token.handler.utils.ApplicationTokenUtils;
import org.wso2.am.choreo.extensions.token.handler.utils.ChoreoScopeIssuerUtils;
import org.wso2.am.choreo.extensions.token.handler.utils.GrpcClientException;
import org.wso2.am.choreo.extensions.token.handler.utils.TokenHandlerUtils;
import org.wso2.carbon.identity.oauth2.IdentityOAuth2Exception;
import org.wso2.carbon.identity.oauth2.authz.OAuthAuthzReqMessageContext;
import org.wso2.carbon.identity.oauth2.grant.token.exchange.utils.TokenExchangeUtils;
import org.wso2.carbon.identity.oauth2.model.RequestParameter;
import org.wso2.carbon.identity.oauth2.token.OAuthTokenReqMessageContext;
import org.wso2.carbon.identity.oauth2.validators.OAuth2TokenValidationMessageContext;
import org.wso2.carbon.identity.oauth2.validators.scope.ScopeValidator;

/**
 * Handles the scope validation of choreo tokens.
 */
public class ChoreoScopeIssuer implements ScopeValidator {

    private static final Log log = LogFactory.getLog(ChoreoScopeIssuer.class);
    @Override
    public boolean validateScope(OAuthAuthzReqMessageContext oAuthAuthzReqMessageContext)
            throws IdentityOAuth2Exception {

        // Scope validation is not done during the authorization flow.
        return true;
    }

    /**
     * Always returns true. A request is narrowed only by setting a smaller scope list on the
     * context, and is failed only by throwing IdentityOAuth2Exception. When there is no user
     * subject identifier, or no subject token can be parsed outside the system-org route, the
     * context scope is left as it was.
     */
    @Override
    public boolean validateScope(OAuthTokenReqMessageContext oAuthTokenReqMessageContext)
            throws IdentityOAuth2Exception {

        logDebug("Validating scope with Choreo Scope Issuer");

        // Without extension configuration the requested scopes are left unchanged, so nothing
        // below runs until the extension is configured.
        if (!ChoreoScopeIssuerUtils.isConfigsSet()) {
            logDebug("Choreo extension configuration is not set!");
            return true;
        }

        String clientId = oAuthTokenReqMessageContext.getOauth2AccessTokenReqDTO().getClientId();
        String idpUserId = oAuthTokenReqMessageContext.getAuthorizedUser()
                .getAuthenticatedSubjectIdentifier();
        String[] requestedScopes = oAuthTokenReqMessageContext.getOauth2AccessTokenReqDTO().getScope();
        // An empty request yields an explicitly empty scope array before any organization lookup
        // or remote call is made.
        if (requestedScopes.length == 0) {
            logDebug("Requested scope list is empty. Returning empty validated scope list");
            oAuthTokenReqMessageContext.setScope(new String[0]);
            return true;
        }
        if (log.isDebugEnabled()) {
            log.debug("Requested scopes (" + requestedScopes.length + "): " + String.join(",", requestedScopes));
        }

        // Can be null when the consumer key has no known organization; that null is checked before
        // the control-plane comparison and again before the group-based lookup.
        String organizationUuid = ApplicationTokenUtils.getOrgUuidByConsumerKey(clientId);
        log.debug("Validating scopes of consumer key: " + clientId + " in org " + organizationUuid);

        // equals is called on the configured control-plane value, so a null organization is
        // guarded separately; a matching client id alone is also enough.
        boolean canHandleViaSystemOrg = ChoreoScopeIssuerUtils.isClientIdMatching(clientId) ||
                (organizationUuid != null &&
                        TokenHandlerUtils.getChoreoControlPlaneOrgUuid().equals(organizationUuid));

        // Both routes need the user's subject identifier; a null identifier skips scope narrowing
        // entirely.
        if (idpUserId != null && canHandleViaSystemOrg) {
            // We need to use the system org console to validate the scopes
            log.debug("Validating the scopes via system org");
            try {
                List<String> choreoPortalScopeList;

                // With an orgHandle parameter the scopes are looked up for that organization;
                // without it they are looked up by client id.
                if (ChoreoScopeIssuerUtils.isOrgHandleRequestParamPresent(
                        oAuthTokenReqMessageContext.getOauth2AccessTokenReqDTO())) {
                    // For organization token the scope are filtered by user's org roles
                    logDebug("orgHandle request param is present. " +
                            "Hence issuing org based token.");
                    Optional<RequestParameter> orgHandleParam = ChoreoScopeIssuerUtils.getOrgHandleFromTokenRequest(
                            oAuthTokenReqMessageContext.getOauth2AccessTokenReqDTO());
                    // Only the first value of the orgHandle parameter is used; a parameter with no
                    // values is treated like a missing one and fails the request.
                    if (orgHandleParam.isPresent() && orgHandleParam.get().getValue().length != 0) {
                        String orgHandle = orgHandleParam.get().getValue()[0];
                        RequestParameter[] requestParams =
                                oAuthTokenReqMessageContext.getOauth2AccessTokenReqDTO().getRequestParameters();
                        // Each request parameter keeps only its first value; Collectors.toMap
                        // throws IllegalStateException if two parameters share a key.
                        Map<String, String> requestParamsMap = Arrays.stream(requestParams)
                                .collect(Collectors.toMap(RequestParameter::getKey,
                                        requestParam -> requestParam.getValue()[0]));
                        SignedJWT signedSubjectJWT =
                                TokenExchangeUtils.getSignedJWT(requestParamsMap.get(TokenHandlerConstants.SUBJECT_TOKEN));
                        List<String> groupsList = new ArrayList<>();
                        // Without a parseable subject token the groups list stays empty, and the
                        // plain organization lookup below is used.
                        if (signedSubjectJWT != null) {
                            groupsList = getELUserGroupsFromSignedSubjectJWT(signedSubjectJWT);
                        }
                        // A subject token with a non-empty groups claim, such as ["dev"], sends
                        // those groups to the enterprise-organization lookup; no groups falls back
                        // to the organization lookup by user and handle.
                        if (groupsList.size() > 0) {
                            choreoPortalScopeList =
                                    new ArrayList<>(ChoreoScopeIssuerUtils.getScopesForGroupsInEnterpriseOrg(idpUserId,
                                            orgHandle, requestedScopes, groupsList));
                        } else {
                            choreoPortalScopeList =
                                    new ArrayList<>(ChoreoScopeIssuerUtils.getScopesForOrg(idpUserId,
                                            orgHandle, requestedScopes));
                        }
                    } else {
                        String errorMsg = "orgHandle request param: orgHandle" +
                                "or value is not present in request";
                        log.error(errorMsg);
                        throw new IdentityOAuth2Exception(errorMsg);
                    }
                } else {
                    choreoPortalScopeList =
                            new ArrayList<>(Arrays.asList(ChoreoScopeIssuerUtils.getScopes(idpUserId,
                                    clientId, requestedScopes)));
                }
                // The openid scope is always allowed to be a part of the token when requested.
                for (String requestedScope : requestedScopes) {
                    // The break ensures openid is appended at most once, even if the request
                    // repeats it.
                    if (requestedScope.equals(ChoreoScopeIssuerUtils.OPENID_SCOPE)) {
                        choreoPortalScopeList.add(ChoreoScopeIssuerUtils.OPENID_SCOPE);
                        break;
                    }
                }
                logDebug("Allowed scopes (" + choreoPortalScopeList.size() + "): " + String.join(", ", choreoPortalScopeList));
                String[] choreoPortalScopeArray = new String[choreoPortalScopeList.size()];
                // The list is copied into an array in its own order without removing duplicates,
                // unlike the subject-token route, which goes through getStringArrayFromList.
                oAuthTokenReqMessageContext.setScope(choreoPortalScopeList.toArray(choreoPortalScopeArray));
                return true;
            } catch (StatusRuntimeException | GrpcClientException e) {
                String errorMsg = "Error while validating scopes";
                log.error(errorMsg, e);
                throw new IdentityOAuth2Exception(errorMsg, e);
            }
        }

        // Reached when the client is not handled by the system organization; scopes are then
        // derived from the subject token sent with the exchange request.
        if (idpUserId != null) {

            try {
                RequestParameter[] requestParams =
                        oAuthTokenReqMessageContext.getOauth2AccessTokenReqDTO().getRequestParameters();
                Map<String, String> requestParamsMap = Arrays.stream(requestParams)
                        .collect(Collectors.toMap(RequestParameter::getKey, requestParam -> requestParam.getValue()[0]));
                SignedJWT signedSubjectJWT =
                        TokenExchangeUtils.getSignedJWT(requestParamsMap.get(TokenHandlerConstants.SUBJECT_TOKEN));

                if (signedSubjectJWT != null) {
                    // openid is seeded here, so it reaches the final scopes only on the full path
                    // at the bottom; the early returns below grant just the scopes already in the
                    // token.
                    List<String> authorizedUserScopesList = new ArrayList<>();
                    // The openid scope is always allowed to be a part of the token when requested.
                    for (String requestedScope : requestedScopes) {
                        if (requestedScope.equals(ChoreoScopeIssuerUtils.OPENID_SCOPE)) {
                            authorizedUserScopesList.add(ChoreoScopeIssuerUtils.OPENID_SCOPE);
                            break;
                        }
                    }
                    // The parsed subject token is stored on the context under SIGNED_JWT, so other
                    // code holding the same context can reuse it without parsing again.
                    oAuthTokenReqMessageContext.addProperty(TokenHandlerConstants.SIGNED_JWT, signedSubjectJWT);
                    // If user authorization service is enabled, obtain the authorized user scopes for the user groups
                    // and the new requested scopes (which are not present in the original subject token)

                    List<String> issuedScopesListInJWT = getAlreadyIssuedScopesListInJWT(signedSubjectJWT,
                            Arrays.asList(requestedScopes));
                    // issuedScopesListInJWT holds the requested scopes the token already carries.
                    // For example, requested [openid, read, write] and a scope claim of "read
                    // admin" give [read].
                    List<String> userGroupsList = getUserGroupsFromSignedSubjectJWT(signedSubjectJWT);
                    // Without groups, no additional scope can be authorized, so only scopes
                    // already in the token are granted.
                    if (userGroupsList.size() == 0) {
                        logDebug("User groups are not available in the JWT. " +
                                "Hence requested scopes will not be issued.");
                        oAuthTokenReqMessageContext.setScope(getStringArrayFromList(issuedScopesListInJWT));
                        return true;
                    }
                    // Continuing the example, removing [read] from [openid, read, write] leaves
                    // [openid, write] for the authorization service to check.
                    List<String> requestedAdditionalScopeList = removeAlreadyIssuedScopesFromRequested(requestedScopes,
                            issuedScopesListInJWT);
                    if (requestedAdditionalScopeList.size() == 0) {
                        logDebug("Requested scope list is empty. Hence no new scopes will be issued," +
                                " except for already issued.");
                        oAuthTokenReqMessageContext.setScope(getStringArrayFromList(issuedScopesListInJWT));
                        return true;
                    }

                    // The group lookup is keyed by organization, so without one the request is
                    // reduced to its already-issued scopes instead of being failed.
                    if (organizationUuid == null) {
                        logDebug(String.format("Organization not available for clientId : %s. " +
                                "Hence requested additional scopes (scopes which are not present" +
                                " in the original subject token) will not be issued.", clientId));
                        oAuthTokenReqMessageContext.setScope(getStringArrayFromList(issuedScopesListInJWT));
                        return true;
                    }

                    // When the authorization service is disabled, nothing beyond openid and the
                    // token's existing scopes is granted. When it is enabled, the service decides
                    // which of the additional scopes the groups allow, for example write out of
                    // [openid, write].
                    if (ChoreoScopeIssuerUtils.isAuthzServiceEnabled()) {
                        authorizedUserScopesList
                                .addAll(ChoreoScopeIssuerUtils
                                        .getUserScopesForGroups(organizationUuid, userGroupsList,
                                                requestedAdditionalScopeList));
                    }
                    authorizedUserScopesList.addAll(issuedScopesListInJWT);
                    // getStringArrayFromList removes duplicates through a HashSet, so openid
                    // seeded above and also returned by the service appears once; the array order
                    // is not guaranteed.
                    oAuthTokenReqMessageContext.setScope(getStringArrayFromList(authorizedUserScopesList));
                    return true;
                } else {
                    // Falls through to return true with the context scope untouched.
                    logDebug("Could not obtain subject_token from request.");
                }
            } catch (StatusRuntimeException | GrpcClientException | IdentityOAuth2Exception e) {
                String errorMsg = String.format("Error while validating requested scopes : [%s] for against groups",
                        String.join(",", requestedScopes));
                log.error(errorMsg, e);
                throw new IdentityOAuth2Exception(errorMsg, e);
            }
        }
        return true;
    }

    @Override
    public boolean validateScope(OAuth2TokenValidationMessageContext oAuth2TokenValidationMessageContext)
            throws IdentityOAuth2Exception {

        // Scope validation must not be run during introspection flow.
        return true;
    }

    @Override
    public String getName() {

        return "choreo scope issuer";
    }

    /**
     * Retrieve the user groups available in {@link SignedJWT}.
     *
     * @param signedSubjectJWT {@link SignedJWT} passed in token request by the user.
     * @return User group list obtained from the passed {@link SignedJWT}.
     * @throws IdentityOAuth2Exception
     */
    private List<String> getUserGroupsFromSignedSubjectJWT(SignedJWT signedSubjectJWT)
            throws IdentityOAuth2Exception {

        // A null claim set yields an empty list, which the caller treats as no groups and so
        // grants only already-issued scopes.
        JWTClaimsSet claimSet = TokenExchangeUtils.getClaimSet(signedSubjectJWT);
        List<String> userGroupsList = new ArrayList<>();
        if (claimSet == null) {
            logDebug("Claim values are empty in the given JWT. " +
                    "Hence requested user groups be will empty.");
            return userGroupsList;
        }
        // The groups claim is read as a JSON array and each element is stored by toString, so
        // ["dev", 7] becomes ["dev", "7"]; a missing or empty claim yields an empty list.
        JSONArray userGroupsJson = (JSONArray) claimSet.getClaim(TokenHandlerConstants.TOKEN_CLAIM_GROUPS);
        if (userGroupsJson != null && userGroupsJson.size() > 0) {
            for (int userGroupIndex = 0; userGroupIndex < userGroupsJson.size(); userGroupIndex++) {
                userGroupsList.add(userGroupsJson.get(userGroupIndex).toString());
            }
        }
        return userGroupsList;
    }

    /**
     * Retrieve the user groups available in {@link SignedJWT}.
     *
     * @param signedSubjectJWT {@link SignedJWT} passed in token request by the user.
     * @return User group list obtained from the passed {@link SignedJWT}.
     * @throws IdentityOAuth2Exception
     */
    private List<String> getELUserGroupsFromSignedSubjectJWT(SignedJWT signedSubjectJWT)
            throws IdentityOAuth2Exception {

        // Reads the groups claim the same way as getUserGroupsFromSignedSubjectJWT; here an empty
        // result steers the orgHandle route to the non-enterprise lookup.
        JWTClaimsSet claimSet = TokenExchangeUtils.getClaimSet(signedSubjectJWT);
        List<String> userGroupsList = new ArrayList<>();
        if (claimSet == null) {
            logDebug("Claim values are empty in the given JWT. " +
                    "Hence requested user groups be will empty.");
            return userGroupsList;
        }
        JSONArray userGroupsJson = (JSONArray) claimSet.getClaim(TokenHandlerConstants.TOKEN_CLAIM_GROUPS);
        if (userGroupsJson != null && userGroupsJson.size() > 0) {
            for (int userGroupIndex = 0; userGroupIndex < userGroupsJson.size(); userGroupIndex++) {
                userGroupsList.add(userGroupsJson.get(userGroupIndex).toString());
            }
        }
        return userGroupsList;
    }

    /**
     * Remove already issued scopes in requested scope list of the subject token, if present.
     *
     * @param requestedScopes      Scopes are requested in the token request.
     * @param issuedScopesList     All the scopes that are currently issued in the subject token.
     * @return The seperated scope list.
     */
    private List<String> removeAlreadyIssuedScopesFromRequested(String[] requestedScopes,
                                                                List<String> issuedScopesList) {

        // Builds a new list, so the caller's array is not changed. removeAll drops every
        // occurrence of each issued scope, so requested [read, read, write] minus [read] gives
        // [write].
        List<String> unverifiedScopeList = new ArrayList<>();
        if (requestedScopes == null || requestedScopes.length == 0) {
            logDebug("Requested scope list is empty. Cannot check against" +
                    " issued scopes and hence returning empty list.");
            return unverifiedScopeList;
        }
        unverifiedScopeList = new ArrayList<>(Arrays.asList(requestedScopes));
        if (issuedScopesList != null && issuedScopesList.size() > 0) {
            unverifiedScopeList.removeAll(issuedScopesList);
        } else {
            logDebug("Already issued scope list is empty.");
        }
        return unverifiedScopeList;
    }

    /**
     * Create a list of issued scopes in the passed subjectJWT that are common with the requested scopes.
     *
     * @param signedSubjectJWT          {@link SignedJWT} passed in token request by the user.
     * @param requestedScopesList Scopes that the user is requesting for this client in this token request.
     * @return Issued scopes list.
     * @throws IdentityOAuth2Exception
     */
    private List<String> getAlreadyIssuedScopesListInJWT(SignedJWT signedSubjectJWT, List<String> requestedScopesList)
            throws IdentityOAuth2Exception {

        // Keeps scopes in the order of the token's scope claim, filtered to those requested; a
        // claim of "read write admin" with requested [admin, read] gives [read, admin].
        List<String> issuedScopeList = new ArrayList<>();
        JWTClaimsSet claimSet = TokenExchangeUtils.getClaimSet(signedSubjectJWT);
        if (claimSet != null) {
            try {
                // getStringClaim throws ParseException when the scope claim is not a string. That
                // is logged and an empty list is returned, so the caller treats the token as
                // carrying no scopes.
                String scopeString = claimSet.getStringClaim(TokenHandlerConstants.TOKEN_CLAIM_SCOPE);
                if (scopeString != null) {
                    if (StringUtils.isNotBlank(scopeString)) {
                        String[] scopesObtained = scopeString.split(TokenHandlerConstants.SCOPE_SEPARATOR);
                        for (String scopeItem : scopesObtained) {
                            if (requestedScopesList.contains(scopeItem)) {
                                issuedScopeList.add(scopeItem);
                            }
                        }
                    } else {
                        logDebug("Scope is an empty string. It should be a string containing a space-separated list");
                    }
                } else {
                    logDebug("No scopes specified in the JWT claims. Hence cannot find issued scopes.");
                }
            } catch (ParseException e) {
                log.error("Error while parsing scope claim to string in subject_token. Error : " + e.toString());
            }
        } else {
            logDebug("Claim values are empty in the given JWT. Hence cannot find issued scopes.");
        }
        return issuedScopeList;
    }

    /**
     * The isDebugEnabled check skips the log call, though callers still build the message string
     * first.
     */
    private void logDebug(String logEntry) {

        if (log.isDebugEnabled()) {
            log.debug(logEntry);
        }
    }

    /**
     * Removes duplicates through a HashSet, so the order of the returned array is unspecified; a
     * null list yields an empty array.
     */
    private String[] getStringArrayFromList(List<String> stringList) {

        if (stringList != null) {
            Set<String> stringSet = new HashSet<>(stringList);
            String[] stringArray = new String[stringSet.size()];
            return stringSet.toArray(stringArray);
        }
        return new String[0];
    }
}
