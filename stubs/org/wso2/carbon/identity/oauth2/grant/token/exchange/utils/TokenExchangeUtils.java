package org.wso2.carbon.identity.oauth2.grant.token.exchange.utils;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;

import org.apache.commons.lang.StringUtils;
import org.wso2.carbon.identity.oauth2.IdentityOAuth2Exception;

/**
 * Stand-in for the host's token-exchange helpers: parses a JWT and reads its claim set.
 */
public class TokenExchangeUtils {

    /**
     * Returns null for a missing token; a token that is not a signed JWT is refused.
     */
    public static SignedJWT getSignedJWT(String token) throws IdentityOAuth2Exception {

        if (StringUtils.isBlank(token)) {
            return null;
        }
        try {
            return SignedJWT.parse(token);
        } catch (ParseException e) {
            throw new IdentityOAuth2Exception("invalid_request", "Error while parsing the JWT: " + e.getMessage());
        }
    }

    public static JWTClaimsSet getClaimSet(SignedJWT signedJWT) throws IdentityOAuth2Exception {

        try {
            return signedJWT.getJWTClaimsSet();
        } catch (ParseException e) {
            throw new IdentityOAuth2Exception("Error while reading the claims of the JWT", e);
        }
    }
}
