/*
 * Answers the authorization and user gRPC calls on loopback from the organizations in the data
 * file, so the token handler can be run against them without the real services.
 */
package example;

import authz.apis.AuthorizationGrpc;
import authz.apis.AuthorizationService.AuthorizationRequest;
import authz.apis.AuthorizationService.AuthorizationResponse;
import choreo.apis.Types;
import choreo.apis.UserServiceGrpc;
import choreo.apis.UserServiceProto.FindEnterpriseUserRolesForGroupsRequest;
import choreo.apis.UserServiceProto.FindUserGroupsByIdpIdRequest;
import choreo.apis.UserServiceProto.FindUserRolesByOrgAndIdpIdRequest;
import choreo.apis.UserServiceProto.GroupsResponse;
import choreo.apis.UserServiceProto.RolesResponse;

import io.grpc.BindableService;
import io.grpc.Server;
import io.grpc.ServerCredentials;
import io.grpc.TlsServerCredentials;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Small working replacements of the two remote gRPC services, the authorization service and the user
 * service, served on loopback. They answer from the organizations of the data file, each with a "uuid",
 * a "handle", "roles" (role to permission handles), "groups" (group to roles) and "members" (user to groups).
 * They speak TLS with a key for "localhost" that keytool makes once a run; its certificate becomes the JVM's
 * trust store, as the host's trust store holds the certificates of the real services.
 */
public class ServiceReplacements {

    private static final String KEY_STORE_PASSWORD = "replacements";
    private static ServerCredentials credentials;

    private final List<JSONObject> organizations = new ArrayList<>();
    private final Server authorizationServer;
    private final Server userServer;

    public ServiceReplacements(JSONArray organizations, int authorizationPort, int userPort)
            throws IOException, GeneralSecurityException, InterruptedException {

        organizations.forEach(organization -> this.organizations.add((JSONObject) organization));
        authorizationServer = start(authorizationPort, new Authorization());
        userServer = start(userPort, new UserService());
    }

    /**
     * Stops both services and waits until they are down.
     */
    public void shutdown() throws InterruptedException {

        authorizationServer.shutdownNow().awaitTermination();
        userServer.shutdownNow().awaitTermination();
    }

    private static Server start(int port, BindableService service)
            throws IOException, GeneralSecurityException, InterruptedException {

        return NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
                credentials())
                .addService(service).build().start();
    }

    private static synchronized ServerCredentials credentials()
            throws IOException, GeneralSecurityException, InterruptedException {

        if (credentials == null) {
            Path keyStore = Files.createTempDirectory("replacements").resolve("localhost.p12");
            // Deleted in reverse order at exit: the file, then its folder.
            keyStore.getParent().toFile().deleteOnExit();
            keyStore.toFile().deleteOnExit();
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost", "-keystore", keyStore.toString(), "-storepass", KEY_STORE_PASSWORD)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make the services' key");
            }
            System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", KEY_STORE_PASSWORD);
            KeyManagerFactory keyManagerFactory =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(KeyStore.getInstance(keyStore.toFile(), KEY_STORE_PASSWORD.toCharArray()),
                    KEY_STORE_PASSWORD.toCharArray());
            credentials = TlsServerCredentials.newBuilder().keyManager(keyManagerFactory.getKeyManagers()).build();
        }
        return credentials;
    }

    private Optional<JSONObject> organization(String key, String value) {
        return organizations.stream().filter(organization -> value.equals(organization.getAsString(key))).findFirst();
    }

    private static List<String> strings(Object jsonArray) {

        List<String> strings = new ArrayList<>();
        if (jsonArray != null) {
            ((JSONArray) jsonArray).forEach(value -> strings.add((String) value));
        }
        return strings;
    }

    private static List<String> groupsOfMember(JSONObject organization, String user) {
        return strings(((JSONObject) organization.get("members")).get(user));
    }

    /**
     * The roles, with their permissions, that the given groups hold in the organization.
     */
    private static List<Types.Role> roles(JSONObject organization, List<String> groups) {

        JSONObject groupRoles = (JSONObject) organization.get("groups");
        JSONObject rolePermissions = (JSONObject) organization.get("roles");
        List<Types.Role> roles = new ArrayList<>();
        for (String group : groups) {
            for (String role : strings(groupRoles.get(group))) {
                Types.Role.Builder builder = Types.Role.newBuilder();
                strings(rolePermissions.get(role)).forEach(handle ->
                        builder.addPermissions(Types.Permission.newBuilder().setHandle(handle)));
                roles.add(builder.build());
            }
        }
        return roles;
    }

    private static <T> void reply(StreamObserver<T> responseObserver, T response) {

        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }

    /**
     * Grants the requested scopes that one of the groups holds, through its roles, in the organization.
     */
    private class Authorization extends AuthorizationGrpc.AuthorizationImplBase {

        @Override
        public void authorize(AuthorizationRequest request, StreamObserver<AuthorizationResponse> responseObserver) {

            Set<String> heldScopes = new HashSet<>();
            organization("uuid", request.getOrganizationId()).ifPresent(organization ->
                    roles(organization, request.getGroupsList()).forEach(role ->
                            role.getPermissionsList().forEach(permission -> heldScopes.add(permission.getHandle()))));
            reply(responseObserver, AuthorizationResponse.newBuilder().addAllScopes(request.getScopesList().stream()
                    .filter(heldScopes::contains).collect(Collectors.toList())).build());
        }
    }

    private class UserService extends UserServiceGrpc.UserServiceImplBase {

        @Override
        public void findUserGroupsByIdpId(FindUserGroupsByIdpIdRequest request,
                                          StreamObserver<GroupsResponse> responseObserver) {

            GroupsResponse.Builder response = GroupsResponse.newBuilder();
            for (JSONObject organization : organizations) {
                groupsOfMember(organization, request.getIdpId()).forEach(group -> response.addGroups(
                        Types.Group.newBuilder().setOrgUuid(organization.getAsString("uuid"))));
            }
            reply(responseObserver, response.build());
        }

        @Override
        public void findUserRolesByOrgAndIdpId(FindUserRolesByOrgAndIdpIdRequest request,
                                               StreamObserver<RolesResponse> responseObserver) {

            List<Types.Role> roles = organization("handle", request.getOrgHandle())
                    .map(organization -> roles(organization, groupsOfMember(organization, request.getIdpId())))
                    .orElse(List.of());
            reply(responseObserver, RolesResponse.newBuilder().addAllRoles(roles).build());
        }

        @Override
        public void findEnterpriseUserRolesForGroups(FindEnterpriseUserRolesForGroupsRequest request,
                                                     StreamObserver<RolesResponse> responseObserver) {

            List<Types.Role> roles = organization("handle", request.getOrgHandle())
                    .map(organization -> roles(organization, request.getGroupsList()))
                    .orElse(List.of());
            reply(responseObserver, RolesResponse.newBuilder().addAllRoles(roles).build());
        }
    }
}
