/*
 * Gives the token handler three user-service lookups as static calls that share one blocking stub.
 * Each lookup builds the stub through init on first use, so callers need no setup step. init takes
 * the user service address from the token handler configuration held by ServiceReferenceHolder, so
 * that configuration must be bound before the first lookup or GrpcClientException is thrown.
 * Nothing here sets the stub back to null, so the first channel is kept for the life of the
 * process, even if a different configuration is bound later.
 */
package org.wso2.am.choreo.extensions.token.handler.utils;

import choreo.apis.Types;
import choreo.apis.UserServiceGrpc;
import choreo.apis.UserServiceProto;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.StatusRuntimeException;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wso2.am.choreo.extensions.core.TokenHandlerConfiguration;
import org.wso2.am.choreo.extensions.token.handler.internal.ServiceReferenceHolder;

/**
 * Holds a lazily built, process-wide blocking stub for the user service.
 */
public class GrpcClient {

    private static final Log log = LogFactory.getLog(GrpcClient.class);

    /**
     * Volatile so that a stub written under the class lock in init is seen by the unlocked null
     * checks in the three lookups.
     */
    private static volatile UserServiceGrpc.UserServiceBlockingStub userServiceBlockingStub = null;

    private GrpcClient() {
    }

    public static void init() throws GrpcClientException {

        synchronized (GrpcClient.class) {
            // Checked again under the lock: two threads that both saw null before calling init
            // would otherwise each build a channel, and one of them would be lost.
            if (userServiceBlockingStub == null) {
                TokenHandlerConfiguration tokenHandlerConfiguration = ServiceReferenceHolder.getInstance().
                        getChoreoExtensionConfiguration().getTokenHandlerConfiguration();
                // Null when the settings file has no tokenHandler object; the stub then stays
                // null, so every later lookup calls init again and throws again.
                if (tokenHandlerConfiguration == null) {
                    throw new GrpcClientException(
                            "User service Grpc Client initialization failed. Error while reading Choreo token " +
                                    "handler configuration");
                }
                // A gRPC channel connects on first use, not on build, so a wrong or unreachable
                // address surfaces as StatusRuntimeException from a lookup, never from init.
                // Transport security means the service must speak TLS with a certificate the JVM
                // trusts.
                ManagedChannel userManagedChannel =
                        ManagedChannelBuilder.forTarget(tokenHandlerConfiguration.getUserServiceUrl()).
                                useTransportSecurity().build();
                userServiceBlockingStub = UserServiceGrpc.newBlockingStub(userManagedChannel);
                log.info("User service gRPC client initialization successful");
            }
        }
    }

    /**
     * Returns the groups of the user, each with its organization. StatusRuntimeException from the
     * remote call reaches the caller unchanged.
     */
    public static List<Types.Group> findUserGroupsByIdpId(String idpId) throws StatusRuntimeException,
            GrpcClientException {

        // The unlocked check keeps the lock off the common path once the stub exists; init repeats
        // the check under the lock.
        if (userServiceBlockingStub == null) {
            init();
        }
        if (log.isDebugEnabled()) {
            log.debug("Finding user groups of user : " + idpId);
        }
        return userServiceBlockingStub.findUserGroupsByIdpId(UserServiceProto.FindUserGroupsByIdpIdRequest
                .newBuilder().setIdpId(idpId).build()).getGroupsList();
    }

    /**
     * Returns the roles of the user in the organization with the given handle.
     */
    public static List<Types.Role> findUserRolesByOrgAndIdpId(String orgHandle, String idpId)
            throws StatusRuntimeException, GrpcClientException {

        if (userServiceBlockingStub == null) {
            init();
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format("Finding roles of user : %s in organization : %s", idpId, orgHandle));
        }
        return userServiceBlockingStub.findUserRolesByOrgAndIdpId(UserServiceProto.FindUserRolesByOrgAndIdpIdRequest
                .newBuilder().setOrgHandle(orgHandle).setIdpId(idpId).build()).getRolesList();
    }

    /**
     * Returns the roles that the given groups of an enterprise user hold in the organization.
     */
    public static List<Types.Role> findEnterpriseUserRolesForGroups(String orgHandle, String idpId,
                                                                    List<String> groups)
            throws StatusRuntimeException, GrpcClientException {

        if (userServiceBlockingStub == null) {
            init();
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format("Finding roles of groups : %s in organization : %s", groups, orgHandle));
        }
        return userServiceBlockingStub.findEnterpriseUserRolesForGroups(
                UserServiceProto.FindEnterpriseUserRolesForGroupsRequest.newBuilder().setOrgHandle(orgHandle)
                        .setIdpId(idpId).addAllGroups(groups).build()).getRolesList();
    }
}
