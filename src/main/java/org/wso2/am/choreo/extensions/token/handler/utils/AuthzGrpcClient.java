/*
 * Lazily built, process-wide gRPC client that asks an authorization service which of the requested
 * scopes a set of user groups holds in an organization. The blocking stub is created once from the
 * service URL in the token handler configuration held by ServiceReferenceHolder, so the
 * configuration service must be bound before the first call. authorize triggers initialization on
 * first use and returns the scopes from the service's response.
 */
package org.wso2.am.choreo.extensions.token.handler.utils;

import authz.apis.AuthorizationGrpc;
import authz.apis.AuthorizationService;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.StatusRuntimeException;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.am.choreo.extensions.core.TokenHandlerConfiguration;
import org.wso2.am.choreo.extensions.token.handler.internal.ServiceReferenceHolder;

public class AuthzGrpcClient {

    private static final Log log = LogFactory.getLog(AuthzGrpcClient.class);

    /**
     * Volatile so the unsynchronized null check in authorize sees a stub fully published by init;
     * null means not yet initialized.
     */
    private static volatile AuthorizationGrpc.AuthorizationBlockingStub authzServiceBlockingStub = null;

    private AuthzGrpcClient() {
    }

    public static void init() throws GrpcClientException {

        synchronized (AuthzGrpcClient.class) {
            // Checked again under the class lock so concurrent first calls build only one channel.
            if (authzServiceBlockingStub == null) {
                TokenHandlerConfiguration tokenHandlerConfiguration = ServiceReferenceHolder.getInstance().
                        getChoreoExtensionConfiguration().getTokenHandlerConfiguration();
                // A missing token handler section aborts initialization and leaves the stub null,
                // so the next call tries again.
                if (tokenHandlerConfiguration == null) {
                    throw new GrpcClientException(
                            "Authz Grpc Client initialization failed. Error while reading Choreo token handler " +
                                    "configuration");
                }
                // The channel uses TLS, checking the service's certificate against the JVM's trust
                // store, and lives as long as the static stub.
                ManagedChannel authzManagedChannel =
                        ManagedChannelBuilder.forTarget(tokenHandlerConfiguration.getAuthzServiceUrl()).
                                useTransportSecurity().build();
                authzServiceBlockingStub = AuthorizationGrpc.newBlockingStub(authzManagedChannel);
                log.info("Authz gRPC client initialization successful");
            }
        }
    }

    public static List<String> authorize(String orgId, List<String> userGroups, List<String> requestedScopes) throws
            StatusRuntimeException, GrpcClientException {

        if (authzServiceBlockingStub == null) {
            init();
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("Authorizing requested scopes : [%s] against user groups : [%s] in organization : " +
                            "%s", requestedScopes, userGroups, orgId));
        }

        AuthorizationService.AuthorizationRequest authzRequest =
                AuthorizationService.AuthorizationRequest.newBuilder().setOrganizationId(orgId)
                        .addAllGroups(userGroups).addAllScopes(requestedScopes).build();
        // Failures of the remote call propagate to the caller as StatusRuntimeException.
        AuthorizationService.AuthorizationResponse authzResponse = authzServiceBlockingStub.authorize(authzRequest);

        if (log.isDebugEnabled()) {
            log.debug(String.format("Received authorization response with scopes : %s",
                    authzResponse.getScopesList()));
        }
        return authzResponse.getScopesList();
    }
}
