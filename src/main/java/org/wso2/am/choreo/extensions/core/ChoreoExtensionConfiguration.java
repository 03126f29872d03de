package org.wso2.am.choreo.extensions.core;

/**
 * The Choreo extension configuration; the token handler reads its own section.
 */
public class ChoreoExtensionConfiguration {

    private final TokenHandlerConfiguration tokenHandlerConfiguration;

    public ChoreoExtensionConfiguration(TokenHandlerConfiguration tokenHandlerConfiguration) {
        this.tokenHandlerConfiguration = tokenHandlerConfiguration;
    }

    public TokenHandlerConfiguration getTokenHandlerConfiguration() {
        return tokenHandlerConfiguration;
    }
}
