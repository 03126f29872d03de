package example;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.wso2.am.choreo.extensions.core.ChoreoExtensionConfigurationService;
import org.wso2.am.choreo.extensions.core.TokenHandlerConfiguration;
import org.wso2.am.choreo.extensions.token.handler.ChoreoTokenExchangeGrantHandler;
import org.wso2.am.choreo.extensions.token.handler.internal.TokenHandlerComponent;
import org.wso2.carbon.apimgt.api.model.ApplicationInfo;
import org.wso2.carbon.apimgt.impl.dao.ApiMgtDAO;
import org.wso2.carbon.identity.application.common.model.IdentityProvider;
import org.wso2.carbon.identity.application.common.model.ServiceProvider;
import org.wso2.carbon.identity.application.common.model.ServiceProviderProperty;
import org.wso2.carbon.identity.application.mgt.ApplicationManagementService;
import org.wso2.carbon.identity.oauth2.IdentityOAuth2Exception;
import org.wso2.carbon.identity.oauth2.dto.OAuth2AccessTokenReqDTO;
import org.wso2.carbon.identity.oauth2.dto.OAuth2AccessTokenRespDTO;
import org.wso2.carbon.identity.oauth2.grant.token.exchange.TokenExchangeGrantHandler;
import org.wso2.carbon.identity.oauth2.model.RequestParameter;
import org.wso2.carbon.identity.oauth2.token.OAuthTokenReqMessageContext;
import org.wso2.carbon.identity.oauth2.validators.scope.ScopeValidator;
import org.wso2.carbon.user.api.UserStoreManager;
import org.wso2.carbon.user.core.service.RealmService;
import org.wso2.carbon.utils.multitenancy.MultitenantConstants;

/**
 * The start: an example that does the host's part and no more. It loads the settings and the data file
 * into the host's stand-ins, starts the two gRPC service replacements on the ports of the settings, binds
 * the services into TokenHandlerComponent and activates it as the component runtime does, and runs a
 * token-exchange request through the grant check, the ScopeValidator that the component registered and
 * issue. Usage: settings.json data.json client_id=... scope="a b" subject_token=... [orgHandle=...] [key=value]
 */
public class TokenHandlerExample {

    private final Map<String, Object> services = new ConcurrentHashMap<>();
    private final TokenHandlerComponent component = new TokenHandlerComponent();
    private final RealmService realmService = new RealmService();
    private final ChoreoExtensionConfigurationService configurationService;
    private final ServiceReplacements serviceReplacements;

    /**
     * Loads the data, starts the replacements, binds both services and activates the component.
     */
    public TokenHandlerExample(Path settingsFile, Path dataFile) throws Exception {

        configurationService = new ChoreoExtensionConfigurationService(settingsFile);
        JSONObject data = (JSONObject) JSONValue.parseWithException(Files.readString(dataFile));
        load(data);
        TokenHandlerConfiguration configuration =
                configurationService.getChoreoExtensionConfiguration().getTokenHandlerConfiguration();
        serviceReplacements = new ServiceReplacements((JSONArray) data.get("organizations"),
                port(configuration.getAuthzServiceUrl()), port(configuration.getUserServiceUrl()));
        callComponent("setChoreoExtensionConfigurationService", ChoreoExtensionConfigurationService.class,
                configurationService);
        callComponent("setRealmService", RealmService.class, realmService);
        callComponent("activate", ComponentContext.class, componentContext());
    }

    public static void main(String[] args) throws Exception {

        TokenHandlerExample example = new TokenHandlerExample(Paths.get(args[0]), Paths.get(args[1]));
        int status = 0;
        try {
            OAuthTokenReqMessageContext context = example.request(Arrays.copyOfRange(args, 2, args.length));
            OAuth2AccessTokenRespDTO response = example.run(context);
            System.out.println("scopes: " + new TreeSet<>(Arrays.asList(response.getAuthorizedScopes())));
            System.out.println("idp_claims: " + context.getProperty("idp_claims"));
            String user = context.getAuthorizedUser().getAuthenticatedSubjectIdentifier();
            System.out.println("user " + user + " in user store: " + example.userStore().isExistingUser(user));
        } catch (IdentityOAuth2Exception e) {
            System.out.println("error: " + (e.getErrorCode() == null ? "" : e.getErrorCode() + ": ") + e.getMessage());
            status = 1;
        } finally {
            example.stop();
        }
        System.exit(status);
    }

    /**
     * Builds a token request from key=value arguments; scope is a space-separated list and any key
     * but client_id and scope becomes a request parameter.
     */
    public OAuthTokenReqMessageContext request(String... arguments) {

        OAuth2AccessTokenReqDTO request = new OAuth2AccessTokenReqDTO();
        List<RequestParameter> parameters = new ArrayList<>();
        for (String argument : arguments) {
            String[] pair = argument.split("=", 2);
            if ("client_id".equals(pair[0])) {
                request.setClientId(pair[1]);
            } else if ("scope".equals(pair[0])) {
                request.setScope(pair[1].isBlank() ? new String[0] : pair[1].trim().split("\\s+"));
            } else {
                parameters.add(new RequestParameter(pair[0], pair[1]));
            }
        }
        request.setRequestParameters(parameters.toArray(new RequestParameter[0]));
        return new OAuthTokenReqMessageContext(request);
    }

    /**
     * Runs the request as the host does: the grant check, the registered scope validator, then issue.
     */
    public OAuth2AccessTokenRespDTO run(OAuthTokenReqMessageContext context) throws IdentityOAuth2Exception {

        ChoreoTokenExchangeGrantHandler grantHandler = new ChoreoTokenExchangeGrantHandler();
        grantHandler.validateGrant(context);
        scopeValidator().validateScope(context);
        return grantHandler.issue(context);
    }

    /**
     * The ScopeValidator service that the component registered, or null when none is registered.
     */
    public ScopeValidator scopeValidator() {
        return (ScopeValidator) services.get(ScopeValidator.class.getName());
    }

    public UserStoreManager userStore() throws Exception {
        return realmService.getTenantUserRealm(MultitenantConstants.SUPER_TENANT_ID).getUserStoreManager();
    }

    public ServiceReplacements serviceReplacements() {
        return serviceReplacements;
    }

    /**
     * Calls a bind, unbind, activate or deactivate method of the component, as the component runtime does.
     */
    public void callComponent(String methodName, Class<?> parameterType, Object argument) throws Exception {

        Method method = TokenHandlerComponent.class.getDeclaredMethod(methodName, parameterType);
        method.setAccessible(true);
        method.invoke(component, argument);
    }

    /**
     * Deactivates the component, unbinds its services and stops the replacements.
     */
    public void stop() throws Exception {

        callComponent("deactivate", ComponentContext.class, componentContext());
        callComponent("unsetChoreoExtensionConfigurationService", ChoreoExtensionConfigurationService.class,
                configurationService);
        callComponent("unsetRealmService", RealmService.class, realmService);
        serviceReplacements.shutdown();
    }

    /**
     * A component context whose bundle context keeps the registered services by class name.
     */
    public ComponentContext componentContext() {

        // Every BundleContext method, not only registerService, is taken as a registration of
        // args[1] under the name in args[0], unlike OSGi, where each BundleContext method has its
        // own purpose.
        BundleContext bundleContext = proxy(BundleContext.class, (proxy, method, args) -> {
            String name = args[0] instanceof Class ? ((Class<?>) args[0]).getName() : (String) args[0];
            services.put(name, args[1]);
            // Any call on the returned registration removes the service, unlike OSGi, where only
            // unregister does.
            return proxy(ServiceRegistration.class, (registration, unregister, none) -> services.remove(name));
        });
        // Every ComponentContext method returns the bundle context, unlike OSGi, where
        // getProperties for example returns the component's properties.
        return proxy(ComponentContext.class, (proxy, method, args) -> bundleContext);
    }

    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    private static int port(String url) {
        return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
    }

    private void load(JSONObject data) throws Exception {

        ((JSONObject) data.get("applications")).forEach((consumerKey, organizationId) ->
                ApiMgtDAO.getInstance().addApplication(consumerKey, new ApplicationInfo((String) organizationId)));
        ((JSONObject) data.get("serviceProviders")).forEach((clientId, properties) ->
                ApplicationManagementService.getInstance().addServiceProvider(clientId, new ServiceProvider(
                        ((JSONObject) properties).entrySet().stream().map(property -> new ServiceProviderProperty(
                                property.getKey(), (String) property.getValue()))
                                .toArray(ServiceProviderProperty[]::new))));
        for (Object identityProvider : (JSONArray) data.get("identityProviders")) {
            JSONObject idp = (JSONObject) identityProvider;
            String resourceId = idp.getAsString("resourceId");
            TokenExchangeGrantHandler.addIdentityProvider(idp.getAsString("issuer"), new IdentityProvider(resourceId));
            for (Object organizationId : (JSONArray) idp.get("organizations")) {
                ApiMgtDAO.getInstance().addIdentityProviderToOrg((String) organizationId, resourceId);
            }
        }
        for (Object user : (JSONArray) data.get("users")) {
            userStore().addUser((String) user, null, null, null, null, false);
        }
    }
}
