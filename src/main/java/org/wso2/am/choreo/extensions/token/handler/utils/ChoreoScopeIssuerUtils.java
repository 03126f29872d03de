/*
 * Static helpers that decide which scopes a token may carry and read the settings that steer that
 * decision. Scopes are worked out in three ways. From the user's groups, each configured client
 * scope is prefixed with the group's organization UUID. From roles looked up per organization, or
 * per enterprise organization and group list, requested permission handles are kept. Otherwise the
 * choice is delegated to the authorization gRPC client. Other helpers read the client list, the
 * authz switch and an environment feature flag, and inspect token request parameters for an
 * organization handle.
 */
package org.wso2.am.choreo.extensions.token.handler.utils;

import choreo.apis.Types;

import io.grpc.StatusRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.am.choreo.extensions.core.ChoreoExtensionConfiguration;
import org.wso2.am.choreo.extensions.core.ChoreoServiceProvider;
import org.wso2.am.choreo.extensions.core.TokenHandlerConfiguration;
import org.wso2.am.choreo.extensions.token.handler.internal.ServiceReferenceHolder;
import org.wso2.carbon.identity.oauth2.IdentityOAuth2Exception;
import org.wso2.carbon.identity.oauth2.dto.OAuth2AccessTokenReqDTO;
import org.wso2.carbon.identity.oauth2.model.RequestParameter;

public class ChoreoScopeIssuerUtils {
    private static final Log log = LogFactory.getLog(ChoreoScopeIssuerUtils.class);

    private static final String SCOPE_PREFIX = "urn:choreo:";

    public static final String OPENID_SCOPE = "openid";

    public static final String REQUEST_PARAM_ORG_HANDLE = "orgHandle";

    public static final String ENV_ORG_BASED_TOKEN_FEATURE = "FEATURE_FLAG_ORG_BASED_TOKEN_ENABLED";

    public static String[] getScopes(String idpId, String clientId, String[] requestedScopes) throws StatusRuntimeException,
            GrpcClientException {

        List<Types.Group> groups = GrpcClient.findUserGroupsByIdpId(idpId);
        List<String> scopeList = new ArrayList<>();

        for (Types.Group group : groups) {
            for (String apimScope : ChoreoScopeIssuerUtils.getMatchingScopeList(clientId)) {
                // Each candidate is prefix + orgUuid + ':' + scope, kept only if the bare scope
                // was requested and the candidate is not already present, so group-then-scope
                // order is preserved. For example, a group in organization u1 with configured
                // scopes [read, write] and only read requested gives [urn:choreo:u1:read]; an
                // unknown client id gives an empty array.
                String scope = SCOPE_PREFIX.concat(group.getOrgUuid()).concat(":").concat(apimScope);

                if (Arrays.asList(requestedScopes).contains(apimScope) && !scopeList.contains(scope)) {
                    scopeList.add(scope);
                }
            }
        }

        String[] scopeArray = new String[scopeList.size()];
        scopeArray = scopeList.toArray(scopeArray);
        return scopeArray;
    }

    public static List<String> getScopesForOrg(String idpId, String orgHandle, String[] requestedScopes) throws StatusRuntimeException,
            GrpcClientException, IdentityOAuth2Exception {

        // A set, so a permission granted by several roles appears once; the returned list
        // therefore has no defined order.
        Set<String> scopeList = new HashSet<>();
        List<Types.Role> roles = GrpcClient.findUserRolesByOrgAndIdpId(orgHandle, idpId);

        if (log.isDebugEnabled()) {
            log.debug(String.format("Roles count for idpId: %s, orgHandle: %s -> %s", idpId, orgHandle, roles.size()));
        }

        Set<String> requestedScopesSet = new HashSet<>(Arrays.asList(requestedScopes));

        for (Types.Role role: roles) {
            for (Types.Permission permission: role.getPermissionsList()) {
                // Keeps only permission handles the client asked for; for example, requested [a,
                // b] and a role with permissions [b, c] yield [b].
                if (requestedScopesSet.contains(permission.getHandle())) {
                    scopeList.add(permission.getHandle());
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("idpUserId: %s, orgHandle: %s, Accepted scopes: {%s}, requested scopes: {%s}",
                    idpId, orgHandle, scopeList, Arrays.asList(requestedScopes)));
        }

        return new ArrayList<>(scopeList);
    }

    public static List<String> getScopesForGroupsInEnterpriseOrg(String idpId, String orgHandle,
                                                           String[] requestedScopes, List<String> groupList)
            throws StatusRuntimeException, GrpcClientException, IdentityOAuth2Exception {

        Set<String> scopeList = new HashSet<>();
        // Same filtering as getScopesForOrg, but the roles come from the enterprise lookup
        // narrowed by the given group list.
        List<Types.Role> roles = GrpcClient.findEnterpriseUserRolesForGroups(orgHandle, idpId, groupList);

        if (log.isDebugEnabled()) {
            log.debug(String.format("Roles count for orgHandle: %s -> %s", orgHandle, roles.size()));
        }

        Set<String> requestedScopesSet = new HashSet<>(Arrays.asList(requestedScopes));

        for (Types.Role role: roles) {
            for (Types.Permission permission: role.getPermissionsList()) {
                if (requestedScopesSet.contains(permission.getHandle())) {
                    scopeList.add(permission.getHandle());
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("orgHandle: %s, Accepted scopes: {%s}, requested scopes: {%s}",
                    orgHandle, scopeList, Arrays.asList(requestedScopes)));
        }

        return new ArrayList<>(scopeList);
    }

    public static List<String> getUserScopesForGroups(String orgId, List<String> userGroups,
                                                      List<String> requestedScopes) throws
            StatusRuntimeException, GrpcClientException, IdentityOAuth2Exception {

        List<String> authorizedUserScopes = AuthzGrpcClient.authorize(orgId, userGroups, requestedScopes);

        if (log.isDebugEnabled()) {
            log.debug(String.format("Allowed scopes : [%s] for user groups : [%s] in organization : %s",
                    authorizedUserScopes, userGroups, orgId));
        }

        // Deduplicates the authorization service's answer; the resulting order is not defined.
        Set<String> authorizedUserScopeSet = new HashSet<>(authorizedUserScopes);
        return new ArrayList<>(authorizedUserScopeSet);
    }

    public static boolean isClientIdMatching(String clientId) {

        List<ChoreoServiceProvider> choreoServiceProviderList = getChoreoSpList();
        // Exact, case-sensitive match against the configured client ids; an empty list gives
        // false.
        return choreoServiceProviderList.stream().anyMatch(app -> app.getClientId().equals(clientId));
    }

    public static List<ChoreoServiceProvider> getChoreoSpList() {

        // Reads the configuration fresh from the bound service on each call, unlike isConfigsSet
        // and isAuthzServiceEnabled, which use the snapshot kept by the holder. A missing
        // configuration or token handler section yields an empty list.
        ChoreoExtensionConfiguration choreoExtensionConfig = ServiceReferenceHolder.getInstance().
                getChoreoExtensionConfigurationService().getChoreoExtensionConfiguration();

        if (choreoExtensionConfig == null) {
            return new ArrayList<>();
        }

        TokenHandlerConfiguration tokenHandlerConfiguration = choreoExtensionConfig.getTokenHandlerConfiguration();
        if (tokenHandlerConfiguration == null) {
            return new ArrayList<>();
        }

        return tokenHandlerConfiguration.getChoreoSpList();
    }


    public static List<String> getMatchingScopeList(String clientId) throws NullPointerException {

        List<ChoreoServiceProvider> choreoServiceProviderList = getChoreoSpList();

        for (ChoreoServiceProvider sp : choreoServiceProviderList) {
            // The first service provider with this client id wins; an unknown id gives an empty,
            // mutable list, while a match gives a fixed-size view over its scope array.
            if (sp.getClientId().equals(clientId)) {
                return Arrays.asList(sp.getScopes());
            }
        }

        return new ArrayList<>();
    }

    public static boolean isConfigsSet() {

        // True once a configuration service has been bound and returned a non-null configuration.
        return ServiceReferenceHolder.getInstance().getChoreoExtensionConfiguration() != null;
    }

    public static Optional<RequestParameter> getOrgHandleFromTokenRequest(OAuth2AccessTokenReqDTO request) {

        RequestParameter[] requestParameters = request.getRequestParameters();
        // Returns the first parameter named orgHandle whatever its value, including the literal
        // undefined.
        for (RequestParameter requestParameter : requestParameters) {
            if (REQUEST_PARAM_ORG_HANDLE.equals(requestParameter.getKey())) {
                return Optional.of(requestParameter);
            }
        }
        return Optional.empty();
    }

    public static boolean isOrgHandleRequestParamPresent(OAuth2AccessTokenReqDTO request) {

        RequestParameter[] requestParameters = request.getRequestParameters();
        for (RequestParameter requestParameter : requestParameters) {
            if (REQUEST_PARAM_ORG_HANDLE.equals(requestParameter.getKey())) {
                // Only the first matching parameter's first value is checked, and the literal
                // string undefined counts as absent: orgHandle=undefined gives false, while
                // orgHandle=acme gives true.
                return !requestParameter.getValue()[0].equals("undefined");
            }
        }
        return false;
    }

    public static boolean isOrgBasedTokenFeatureEnabled() {

        // An unset variable means off; otherwise only a case-insensitive true enables the feature,
        // so values such as yes or 1 leave it off.
        String featureEnabled = System.getenv(ChoreoScopeIssuerUtils.ENV_ORG_BASED_TOKEN_FEATURE);
        if (featureEnabled == null) {
            return false;
        }
        return Boolean.parseBoolean(featureEnabled);
    }

    public static boolean isAuthzServiceEnabled() {
        TokenHandlerConfiguration tokenHandlerConfiguration = ServiceReferenceHolder.getInstance().
                getChoreoExtensionConfiguration().getTokenHandlerConfiguration();
        if (tokenHandlerConfiguration == null) {
            return false;
        }
        // A missing token handler section means the authz service is treated as disabled.
        return tokenHandlerConfiguration.getAuthzServiceEnabled();
    }
}
