package org.wso2.carbon.identity.oauth2.grant.token.exchange;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.wso2.carbon.identity.application.authentication.framework.model.AuthenticatedUser;
import org.wso2.carbon.identity.application.common.model.IdentityProvider;
import org.wso2.carbon.identity.oauth2.IdentityOAuth2Exception;
import org.wso2.carbon.identity.oauth2.dto.OAuth2AccessTokenRespDTO;
import org.wso2.carbon.identity.oauth2.grant.token.exchange.utils.TokenExchangeUtils;
import org.wso2.carbon.identity.oauth2.model.RequestParameter;
import org.wso2.carbon.identity.oauth2.token.OAuthTokenReqMessageContext;

/**
 * Stand-in for the host's token-exchange grant handler. It does the host's part of the grant, without
 * checking signatures: it parses the subject token, takes the authorized user from its "sub" claim and
 * looks up the identity provider of its issuer among those registered here. issue returns the scopes
 * that the scope validator left on the request instead of minting a token.
 */
public class TokenExchangeGrantHandler {

    private static final Map<String, IdentityProvider> identityProviders = new ConcurrentHashMap<>();

    /**
     * Registers the identity provider whose tokens carry the given issuer.
     */
    public static void addIdentityProvider(String issuer, IdentityProvider identityProvider) {
        identityProviders.put(issuer, identityProvider);
    }

    public boolean validateGrant(OAuthTokenReqMessageContext tokReqMsgCtx) throws IdentityOAuth2Exception {

        String subjectToken = null;
        for (RequestParameter parameter : tokReqMsgCtx.getOauth2AccessTokenReqDTO().getRequestParameters()) {
            if ("subject_token".equals(parameter.getKey())) {
                subjectToken = parameter.getValue()[0];
            }
        }
        SignedJWT signedJWT = TokenExchangeUtils.getSignedJWT(subjectToken);
        if (signedJWT == null) {
            throw new IdentityOAuth2Exception("invalid_request", "subject_token is missing");
        }
        JWTClaimsSet claimsSet = TokenExchangeUtils.getClaimSet(signedJWT);
        tokReqMsgCtx.setAuthorizedUser(new AuthenticatedUser(claimsSet.getSubject()));
        getIdentityProvider(tokReqMsgCtx, claimsSet.getIssuer(), "carbon.super");
        return true;
    }

    protected IdentityProvider getIdentityProvider(OAuthTokenReqMessageContext tokReqMsgCtx, String jwtIssuer,
                                                   String tenantDomain) throws IdentityOAuth2Exception {

        IdentityProvider identityProvider = jwtIssuer == null ? null : identityProviders.get(jwtIssuer);
        if (identityProvider == null) {
            throw new IdentityOAuth2Exception("invalid_request", "No identity provider for the issuer: " + jwtIssuer);
        }
        return identityProvider;
    }

    public OAuth2AccessTokenRespDTO issue(OAuthTokenReqMessageContext tokReqMsgCtx) throws IdentityOAuth2Exception {
        return new OAuth2AccessTokenRespDTO(tokReqMsgCtx.getScope());
    }
}
