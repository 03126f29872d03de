/*
 * Runs whole token requests through the component: each test starts a fresh TokenHandlerExample
 * host from the shipped settings and the sample data, builds a request from key=value arguments
 * and checks the scopes or claims that come out. Jobs covers each kind of token and the
 * component's start and stop, ScopeRules the edge cases of scope selection, ClaimRules the copying
 * of identity provider claims. Some tests replace the bound settings through bindSettings before
 * running a request.
 */
package org.wso2.am.choreo.extensions.token.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import example.TokenHandlerExample;

import io.grpc.StatusRuntimeException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.osgi.service.component.ComponentContext;
import org.wso2.am.choreo.extensions.core.ChoreoExtensionConfigurationService;
import org.wso2.am.choreo.extensions.token.handler.internal.ServiceReferenceHolder;
import org.wso2.am.choreo.extensions.token.handler.utils.ApplicationTokenUtils;
import org.wso2.am.choreo.extensions.token.handler.utils.ChoreoScopeIssuerUtils;
import org.wso2.am.choreo.extensions.token.handler.utils.GrpcClient;
import org.wso2.carbon.identity.oauth2.IdentityOAuth2Exception;
import org.wso2.carbon.identity.oauth2.authz.OAuthAuthzReqMessageContext;
import org.wso2.carbon.identity.oauth2.token.OAuthTokenReqMessageContext;
import org.wso2.carbon.identity.oauth2.validators.OAuth2TokenValidationMessageContext;
import org.wso2.carbon.identity.oauth2.validators.scope.ScopeValidator;
import org.wso2.carbon.user.core.service.RealmService;

/**
 * Runs token requests through the component as the example host starts it, against the service
 * replacements and the sample data.
 */
class TokenHandlerTest {

    /**
     * Organization uuids that the sample data must hold; console scopes for a user in several
     * organizations come back as urn:choreo:<uuid>:<permission>, so the expected sets embed them.
     */
    private static final String ACME = "5b1e2c7a-9f00-4d2e-8c11-0000000000a1";
    private static final String GLOBEX = "9c3d4e5f-1a2b-4c3d-9e4f-0000000000b2";
    private static final String CONSOLE = "client_id=choreo-console";
    private static final String SHOP = "client_id=shop-app";

    private TokenHandlerExample host;

    /**
     * A new host per test starts the service replacements on the ports named in the settings, so
     * the host of the previous test must have been stopped first.
     */
    @BeforeEach
    void start() throws Exception {
        host = new TokenHandlerExample(Paths.get("src/main/resources/choreo-extensions.json"),
                Paths.get("stubs/example-data.json"));
    }

    /**
     * Stops the host of the test, which is the second host in serviceThatIsDownFailsTheRequest;
     * without it the replacement ports stay taken and the next start fails.
     */
    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    /**
     * A subject_token parameter carrying the given claims, written as JSON with single quotes.
     */
    private static String subjectToken(String claims) throws Exception {

        // Single quotes become double quotes so claim JSON can be written inline; this would also
        // change any apostrophe inside a claim value.
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), JWTClaimsSet.parse(claims.replace('\'', '"')));
        jwt.sign(new MACSigner(new byte[32]));
        return "subject_token=" + jwt.serialize();
    }

    private Set<String> scopes(String... arguments) throws Exception {
        // Set.of throws on a duplicate element, so a test also fails when the handler returns the
        // same scope twice.
        return Set.of(host.run(host.request(arguments)).getAuthorizedScopes());
    }

    private void bindSettings(String settings) throws Exception {

        Path file = Files.createTempFile("settings", ".json");
        Files.writeString(file, settings.replace('\'', '"'));
        // The new service replaces the one bound at start; stop still unbinds with the original
        // service object.
        host.callComponent("setChoreoExtensionConfigurationService", ChoreoExtensionConfigurationService.class,
                new ChoreoExtensionConfigurationService(file));
    }

    @Nested
    class Jobs {

        @Test
        void startRegistersTheScopeValidatorAndStopReleasesIt() throws Exception {

            assertTrue(host.scopeValidator() instanceof ChoreoScopeIssuer);
            // Deactivate should release the registration; the example's registration removes the
            // service from the host map, which is what the following null check sees.
            host.callComponent("deactivate", ComponentContext.class, host.componentContext());
            assertNull(host.scopeValidator());
            // AfterEach calls deactivate and both unset methods again, so this test also requires
            // that repeating them does not fail.
            host.callComponent("unsetChoreoExtensionConfigurationService", ChoreoExtensionConfigurationService.class,
                    null);
            host.callComponent("unsetRealmService", RealmService.class, null);
            assertFalse(ChoreoScopeIssuerUtils.isConfigsSet());
            assertNull(ServiceReferenceHolder.getInstance().getRealmService());
        }

        @Test
        void consoleTokenGetsTheRequestedScopesInEachOrganizationOfTheUser() throws Exception {

            // alice belongs to both organizations: project:read is issued once per organization
            // with its uuid, api:unknown is dropped and openid passes unprefixed.
            assertEquals(Set.of("urn:choreo:" + ACME + ":project:read", "urn:choreo:" + GLOBEX + ":project:read",
                    "openid"), scopes(CONSOLE, "scope=project:read api:unknown openid",
                    subjectToken("{'iss':'https://login.choreo.test','sub':'alice'}")));
        }

        @Test
        void organizationTokenGetsTheRequestedPermissionsOfTheUsersRoles() throws Exception {

            // With an orgHandle the scopes stay unprefixed and are limited to what bob's roles in
            // acme grant, so project:write is refused.
            assertEquals(Set.of("project:read"), scopes(CONSOLE, "scope=project:read project:write", "orgHandle=acme",
                    subjectToken("{'iss':'https://login.choreo.test','sub':'bob'}")));
        }

        @Test
        void enterpriseTokenGetsThePermissionsOfItsGroupsRoles() throws Exception {

            // carol gets her roles from the groups claim of her token rather than from membership
            // in globex.
            assertEquals(Set.of("project:read"), scopes(CONSOLE, "scope=project:read project:write",
                    "orgHandle=globex",
                    subjectToken("{'iss':'https://login.choreo.test','sub':'carol','groups':['engineering']}")));
        }

        @Test
        void exchangedTokenKeepsItsScopesAndGetsThoseTheAuthorizationServiceGrants() throws Exception {

            // api:read is kept from the subject token's scope claim, api:write is added for the
            // acme-devs group and orders:delete is granted by neither, so it is dropped.
            assertEquals(Set.of("api:read", "api:write", "openid"), scopes(SHOP,
                    "scope=api:read api:write orders:delete openid", subjectToken(
                            "{'iss':'https://idp.acme.test','sub':'dave','scope':'api:read','groups':['acme-devs']}")));
        }

        @Test
        void plainRules() throws Exception {

            ScopeValidator scopeValidator = host.scopeValidator();
            assertTrue(scopeValidator.validateScope(new OAuthAuthzReqMessageContext()));
            assertTrue(scopeValidator.validateScope(new OAuth2TokenValidationMessageContext()));
            assertEquals("choreo scope issuer", scopeValidator.getName());
            String alice = subjectToken("{'iss':'https://login.choreo.test','sub':'alice'}");
            // An empty scope argument gives a request with no scopes, and none come back.
            assertEquals(Set.of(), scopes(CONSOLE, "scope=", alice));

            host.callComponent("unsetChoreoExtensionConfigurationService", ChoreoExtensionConfigurationService.class,
                    null);
            // Once the configuration is unbound, the requested scopes pass through unchanged and
            // without organization prefixes.
            assertEquals(Set.of("project:read", "openid"), scopes(CONSOLE, "scope=project:read openid", alice));
        }

        @Test
        void issueCopiesTheAllowedIdpClaimsAndAddsTheConsoleUserOnce() throws Exception {

            String alice = subjectToken(
                    "{'iss':'https://login.choreo.test','sub':'alice','email':'a@acme.test','department':'sales'}");
            OAuthTokenReqMessageContext context = host.request(CONSOLE, "scope=openid", alice);
            assertFalse(host.userStore().isExistingUser("alice"));
            host.run(context);
            // Only email is copied, so department is outside the claims that the shipped settings
            // allow to be carried over.
            assertEquals(Map.of("email", "a@acme.test"), context.getProperty("idp_claims"));
            assertTrue(host.userStore().isExistingUser("alice"));
            // The user store refuses to add a user twice.
            host.run(host.request(CONSOLE, "scope=openid", alice));
        }

        @Test
        void unregisteredIdentityProviderOfTheApplicationsOrganizationIsRefused() throws Exception {

            IdentityOAuth2Exception e = assertThrows(IdentityOAuth2Exception.class, () -> scopes(SHOP,
                    "scope=api:read", subjectToken("{'iss':'https://idp.unknown.test','sub':'dave'}")));
            // An issuer that is not registered for the application's organization is refused with
            // the OAuth invalid_request error code.
            assertEquals("invalid_request", e.getErrorCode());
        }

        @Test
        void lookupsForCallers() throws Exception {

            // shop-app and partner-app both belong to ACME in the sample data; choreo-console
            // belongs to none, so its lookup gives null.
            assertEquals(ACME, ApplicationTokenUtils.getOrgUuidByConsumerKey("shop-app"));
            assertEquals(ACME, ApplicationTokenUtils.getOrgUuidByConsumerKey("partner-app"));
            assertNull(ApplicationTokenUtils.getOrgUuidByConsumerKey("choreo-console"));
            assertEquals("acme", ApplicationTokenUtils.getOrgHandleByConsumerKey("partner-app"));
            String parameter = subjectToken("{'organization':{'uuid':'" + ACME + "','handle':'acme'}}");
            // Drops the "subject_token=" prefix, leaving the bare serialized JWT.
            String token = parameter.substring(parameter.indexOf('=') + 1);
            assertEquals("acme", ApplicationTokenUtils.getOrgHandler(token));
            assertEquals(token, ApplicationTokenUtils.getSubjectToken(host.request("orgHandle=acme", parameter)));
            // The build sets the flag to TRUE for the tests.
            assertTrue(ChoreoScopeIssuerUtils.isOrgBasedTokenFeatureEnabled());
        }
    }

    @Nested
    class ScopeRules {

        @Test
        void requestedScopesOfTheSubjectTokenAreKeptEvenAlone() throws Exception {

            // orders:delete is kept only because the subject token already carries it, although no
            // group grants it.
            assertEquals(Set.of("orders:delete", "api:write"), scopes(SHOP, "scope=orders:delete api:write",
                    subjectToken("{'iss':'https://idp.acme.test','sub':'dave','scope':'orders:delete',"
                            + "'groups':['acme-devs']}")));
            // The group g grants nothing, and project:write sits in the token's scope claim
            // without being requested, so only api:read stays.
            assertEquals(Set.of("api:read"), scopes(SHOP, "scope=api:read", subjectToken(
                    "{'iss':'https://idp.acme.test','sub':'dave','scope':'api:read project:write','groups':['g']}")));
        }

        @Test
        void undefinedOrgHandleGivesAConsoleToken() throws Exception {

            // The literal handle "undefined" is treated as if no orgHandle were given; bob is in
            // ACME only, so a single prefixed scope comes back.
            assertEquals(Set.of("urn:choreo:" + ACME + ":project:read"), scopes(CONSOLE, "scope=project:read",
                    "orgHandle=undefined", subjectToken("{'iss':'https://login.choreo.test','sub':'bob'}")));
        }

        @Test
        void withoutGroupsOrOrganizationOnlyTheKeptScopesStay() throws Exception {

            // Without a groups claim only the scopes kept from the token remain; here even openid
            // is dropped, unlike the exchanges with groups.
            assertEquals(Set.of("api:read"), scopes(SHOP, "scope=api:read api:write openid",
                    subjectToken("{'iss':'https://idp.acme.test','sub':'dave','scope':'api:read'}")));
            // stray-app has no organization in the sample data, so its groups cannot be authorized
            // anywhere.
            assertEquals(Set.of("api:read"), scopes("client_id=stray-app", "scope=api:read api:write",
                    subjectToken("{'iss':'https://idp.acme.test','sub':'dave','scope':'api:read',"
                            + "'groups':['acme-devs']}")));
        }

        @Test
        void disabledAuthorizationServiceGrantsNothingMore() throws Exception {

            // Authorization disabled: api:write is no longer granted, while the kept api:read and
            // openid remain.
            bindSettings("{'tokenHandler':{'choreoControlPlaneOrgUuid':'cp','tokenExchangeAllowedClaims':'',"
                    + "'authzServiceEnabled':false}}");
            assertEquals(Set.of("api:read", "openid"), scopes(SHOP, "scope=api:read api:write openid", subjectToken(
                    "{'iss':'https://idp.acme.test','sub':'dave','scope':'api:read','groups':['acme-devs']}")));
        }

        @Test
        void serviceThatIsDownFailsTheRequest() throws Exception {

            // Stops both replacements while the host stays up, so the next lookup fails at the
            // transport.
            host.serviceReplacements().shutdown();
            IdentityOAuth2Exception e = assertThrows(IdentityOAuth2Exception.class, () -> scopes(CONSOLE,
                    "scope=project:read", subjectToken("{'iss':'https://login.choreo.test','sub':'alice'}")));
            // The gRPC failure reaches the caller wrapped, with StatusRuntimeException as the
            // cause.
            assertTrue(e.getCause() instanceof StatusRuntimeException);

            // Waits until the client reconnects to a started service, for the tests that follow.
            host.stop();
            // The new host starts the replacements on the same ports; the static GrpcClient stub
            // keeps its channel, which must reconnect on its own.
            start();
            // Retries up to 100 times, 100 ms apart (about 10 seconds), then rethrows the last
            // failure.
            for (int attempt = 1; ; attempt++) {
                try {
                    GrpcClient.findUserGroupsByIdpId("alice");
                    break;
                } catch (StatusRuntimeException retry) {
                    if (attempt == 100) {
                        throw retry;
                    }
                    Thread.sleep(100);
                }
            }
        }
    }

    @Nested
    class ClaimRules {

        @Test
        void ownClaimsAreFilteredWithoutRegisteredOnesAndIdpClaimsComeFirst() throws Exception {

            // The allowed list is written with stray spaces and includes sub, yet the result holds
            // no sub, so entries are trimmed and sub is not copied.
            bindSettings("{'tokenHandler':{'choreoControlPlaneOrgUuid':'cp',"
                    + "'tokenExchangeAllowedClaims':' sub , email,family_name '}}");
            OAuthTokenReqMessageContext context = host.request(SHOP, "scope=openid", subjectToken(
                    "{'iss':'https://idp.acme.test','sub':'dave','email':'d@acme.test','family_name':['X','Y'],"
                            + "'department':'sales'}"));
            host.run(context);
            // A list claim is joined with commas: ['X','Y'] becomes "X,Y"; department is not
            // allowed and is dropped.
            assertEquals(Map.of("email", "d@acme.test", "family_name", "X,Y"), context.getProperty("idp_claims"));

            context = host.request(SHOP, "scope=openid", subjectToken("{'iss':'https://idp.acme.test','sub':'dave',"
                    + "'email':'d@acme.test','idp_claims':{'family_name':'Z','department':'sales'}}"));
            host.run(context);
            // With an idp_claims object in the token, its family_name Z wins and the top-level
            // email is no longer copied.
            assertEquals(Map.of("family_name", "Z"), context.getProperty("idp_claims"));
        }
    }
}
