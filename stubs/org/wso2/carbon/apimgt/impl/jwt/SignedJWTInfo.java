package org.wso2.carbon.apimgt.impl.jwt;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

/**
 * Stand-in for the host's parsed JWT holder: the token, its parsed form and its claims.
 */
public class SignedJWTInfo {

    private final JWTClaimsSet jwtClaimsSet;

    public SignedJWTInfo(String token, SignedJWT signedJWT, JWTClaimsSet jwtClaimsSet) {
        this.jwtClaimsSet = jwtClaimsSet;
    }

    public JWTClaimsSet getJwtClaimsSet() {
        return jwtClaimsSet;
    }
}
