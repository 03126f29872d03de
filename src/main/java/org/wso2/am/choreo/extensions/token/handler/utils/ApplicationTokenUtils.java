/*
 * Static helpers used during token issuance to resolve organization details for an OAuth client
 * and to extract the subject token of a token-exchange request. The organization UUID lookup first
 * asks the API manager DAO for the application by consumer key, then falls back to the service
 * provider's properties. The organization handle comes only from service provider properties or
 * from a claim inside a JWT. The subject-token helpers read the request parameters and reuse a
 * SignedJWT already parsed into the message context before parsing again.
 */
package org.wso2.am.choreo.extensions.token.handler.utils;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;

import net.minidev.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.wso2.am.choreo.extensions.token.handler.TokenHandlerConstants;
import org.wso2.carbon.apimgt.api.APIManagementException;
import org.wso2.carbon.apimgt.api.model.ApplicationInfo;
import org.wso2.carbon.apimgt.impl.dao.ApiMgtDAO;
import org.wso2.carbon.apimgt.impl.jwt.SignedJWTInfo;
import org.wso2.carbon.identity.application.common.IdentityApplicationManagementException;
import org.wso2.carbon.identity.application.common.model.ServiceProvider;
import org.wso2.carbon.identity.application.common.model.ServiceProviderProperty;
import org.wso2.carbon.identity.application.mgt.ApplicationManagementService;
import org.wso2.carbon.identity.oauth2.IdentityOAuth2Exception;
import org.wso2.carbon.identity.oauth2.grant.token.exchange.utils.TokenExchangeUtils;
import org.wso2.carbon.identity.oauth2.model.RequestParameter;
import org.wso2.carbon.identity.oauth2.token.OAuthTokenReqMessageContext;

public class ApplicationTokenUtils {

    public static String getOrgUuidByConsumerKey(String consumerKey) throws IdentityOAuth2Exception {

        try {
            ApplicationInfo appInfo = ApiMgtDAO.getInstance().getLightweightApplicationByConsumerKey(consumerKey);
            // When the DAO finds the application, its organization id is returned even if null;
            // the service provider fallback runs only when no application record exists.
            if (appInfo != null) {
                return appInfo.getOrganizationId();
            }
        } catch (APIManagementException e) {
            throw new IdentityOAuth2Exception("Error while fetching org details of consumer key :" + consumerKey, e);
        }

        try {
            // Looked up by client id as an oauth2 inbound application in the carbon.super tenant
            // domain.
            ServiceProvider serviceProvider =
                    ApplicationManagementService.getInstance().getServiceProviderByClientId(consumerKey,
                            "oauth2", "carbon.super");

            // Property names are compared case-insensitively and the first match wins; no match
            // gives null rather than an exception.
            for (ServiceProviderProperty property : serviceProvider.getSpProperties()) {
                if (TokenHandlerConstants.APP_ORG_ID_NAME.equalsIgnoreCase(property.getName())) {
                    return property.getValue();
                }
            }
            return null;
        } catch (IdentityApplicationManagementException e) {
            throw new IdentityOAuth2Exception("Error while fetching serviceProvider details for client :"
                    + consumerKey, e);
        }
    }

    public static String getOrgHandleByConsumerKey(String consumerKey) throws IdentityOAuth2Exception {
        
        try {
            ServiceProvider serviceProvider =
                    ApplicationManagementService.getInstance().getServiceProviderByClientId(consumerKey,
                            "oauth2", "carbon.super");

            // Same service provider lookup as the fallback above, but matched on the organization
            // handle property name; no matching property yields null.
            for (ServiceProviderProperty property : serviceProvider.getSpProperties()) {
                if (TokenHandlerConstants.APP_ORG_HANDLE_NAME.equalsIgnoreCase(property.getName())) {
                    return property.getValue();
                }
            }
            return null;
        } catch (IdentityApplicationManagementException e) {
            throw new IdentityOAuth2Exception("Error while fetching serviceProvider details for client :"
                    + consumerKey, e);
        }
       
    }

    public static String getOrgHandler(String jwtToken) throws APIManagementException {

        try {
            // Failures to parse the token or its claims surface as ParseException and are rethrown
            // as APIManagementException.
            SignedJWT signedJWT = SignedJWT.parse(jwtToken);
            JWTClaimsSet jwtClaimsSet = signedJWT.getJWTClaimsSet();
            SignedJWTInfo signedToken = new SignedJWTInfo(jwtToken, signedJWT, jwtClaimsSet);

            // Returns null when the organization claim is absent or lacks the handle key;
            // getJSONObjectClaim throws ParseException when the claim exists but is not a JSON
            // object.
            JSONObject organizationClaim =
                    signedToken.getJwtClaimsSet().getJSONObjectClaim(TokenHandlerConstants.ORG_CLAIMS_CLAIM_KEY);
            return (organizationClaim != null &&
                    organizationClaim.containsKey(TokenHandlerConstants.ORG_HANDLE_CLAIMS_CLAIM_KEY)) ?
                    organizationClaim.getAsString(TokenHandlerConstants.ORG_HANDLE_CLAIMS_CLAIM_KEY) : null;
        } catch (ParseException e) {
            throw new APIManagementException("Failed to parse organization handle claim from JWT claims", e);
        }
    }

    public static SignedJWT getSignedSubjectToken(OAuthTokenReqMessageContext tokReqMsgCtx) throws IdentityOAuth2Exception {

        String subjectToken = getSubjectToken(tokReqMsgCtx);
        SignedJWT signedJWT = null;
        // A blank or absent subject token yields null without touching the context.
        if (StringUtils.isNotBlank(subjectToken)) {
            // Reuses a SignedJWT cached in the message context under the signed-JWT property, so
            // the token is parsed at most once per request; parsing happens only on a cache miss,
            // and the result is not stored back.
            signedJWT = (SignedJWT) tokReqMsgCtx.getProperty(TokenHandlerConstants.SIGNED_JWT);
            if (signedJWT == null) {
                signedJWT = TokenExchangeUtils.getSignedJWT(subjectToken);
            }
        }
        return signedJWT;
    }

    public static String getSubjectToken(OAuthTokenReqMessageContext tokReqMsgCtx) {

        String subjectToken = null;
        for (RequestParameter parameter : tokReqMsgCtx.getOauth2AccessTokenReqDTO().getRequestParameters()) {
            if (TokenHandlerConstants.SUBJECT_TOKEN.equals(parameter.getKey())) {
                // Only the first value of the first matching parameter is taken; the result is
                // null when the request has no subject-token parameter.
                subjectToken = parameter.getValue()[0];
                break;
            }
        }
        return subjectToken;
    }

}
