package org.wso2.carbon.identity.application.authentication.framework.model;

/**
 * Stand-in for the host's authenticated user: the subject identifier of the token.
 */
public class AuthenticatedUser {

    private final String authenticatedSubjectIdentifier;

    public AuthenticatedUser(String authenticatedSubjectIdentifier) {
        this.authenticatedSubjectIdentifier = authenticatedSubjectIdentifier;
    }

    public String getAuthenticatedSubjectIdentifier() {
        return authenticatedSubjectIdentifier;
    }
}
