/*
 * Builds the gateway's components when the web app starts, wires them together with setters, then
 * runs each init in a fixed order through start, which logs a failure instead of aborting. The
 * order matters: the environment's init runs before accounts and content copy its host name and
 * URLs, and the trust manager and environment reference each other before either init runs. The
 * cache manager, environment, licence manager and pro config are published as servlet context
 * attributes under their class names, where ClearCacheServlet reads the cache manager back. On
 * shutdown only the Hazelcast instance is stopped.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.cache.HazelCastUtil;
import com.esri.gw.cache.PortalDistributedHashImpl;
import com.esri.gw.content.GWContent;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.pro.GWProConfigPortalImpl;
import com.esri.gw.pro.GWProConfigPortalInitializer;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/** The gateway's start: creates, wires and inits its parts, keeps them as context attributes (keyed by class name). */
public class PortalGatewayListener implements ServletContextListener {

    /**
     * The name passed to PortalDistributedHashImpl for the distributed cache.
     */
    public static final String CACHE_NAME = "portal-gateway-cache";
    /**
     * The provider names asked of the pro initializer for its two signature verifiers.
     */
    public static final String LICENSE_MANAGER_PROVIDER = "licenseManager";
    public static final String ENTITLEMENTS_PROVIDER = "entitlements";

    @Override
    public void contextInitialized(ServletContextEvent event) {
        ServletContext ctx = event.getServletContext();
        GWTrustManager trustManager = new GWTrustManager();
        PortalEnvironment environment = new PortalEnvironment();
        // The trust manager and environment hold each other, so both links are set before either
        // init runs.
        environment.setTrustManager(trustManager);
        trustManager.setEnvironment(environment);
        GWInfo gwInfo = new GWInfo();
        GWAccounts accounts = new GWAccounts();
        GWContent content = new GWContent();
        GWSecurityRequestHandlerPortalImpl securityRequestHandler = new GWSecurityRequestHandlerPortalImpl();
        GWIdentityStoreProviderImpl identityStoreProvider = new GWIdentityStoreProviderImpl();

        PortalCacheManager cacheManager = new PortalCacheManager();
        cacheManager.setGwInfo(gwInfo);
        cacheManager.setAccounts(accounts);
        cacheManager.setEnvironment(environment);
        cacheManager.setContent(content);
        cacheManager.setTrustManager(trustManager);
        cacheManager.setSecurityRequestHandler(securityRequestHandler);
        cacheManager.setIdentityStoreProvider(identityStoreProvider);

        start(ctx, "environment", environment::init);
        start(ctx, "trust manager", trustManager::init);
        start(ctx, "gateway info", gwInfo::init);
        // Reads the environment's values once, so it must follow the environment step; if that
        // step failed, whatever the getters then return is copied.
        start(ctx, "accounts and content", () -> {
            accounts.setPortalHostname(environment.getHostname());
            content.setProxyServerBaseUrl(environment.getProxyServerBaseUrl());
            content.setProxyServerBaseUrlHttps(environment.getProxyServerBaseHttpsUrl());
        });
        start(ctx, "security request handler", securityRequestHandler::init);
        start(ctx, "identity store provider", identityStoreProvider::init);
        // the distributed cache reads the site's config in its ctor
        if (SiteManager.getInstance().isSiteInitialized()) {
            // Without an initialized site the cache manager gets no cache, and this is not retried
            // until a restart.
            start(ctx, "distributed cache", () -> cacheManager.setCache(new PortalDistributedHashImpl(CACHE_NAME)));
        } else {
            ctx.log("Gateway: the site is not initialized, no distributed cache until a restart.");
        }
        // Published even when earlier steps failed, so the servlet always finds a cache manager.
        ctx.setAttribute(PortalCacheManager.class.getName(), cacheManager);
        ctx.setAttribute(PortalEnvironment.class.getName(), environment);

        PortalLicenseManager licenseManager = new PortalLicenseManager();
        licenseManager.setDatabase(new GWDatabase());
        licenseManager.setContent(content);
        // The licence manager and content reference each other; content later builds its signature
        // verifiers from this licence manager.
        content.setLicenseManager(licenseManager);
        start(ctx, "licence manager", licenseManager::init);
        ctx.setAttribute(PortalLicenseManager.class.getName(), licenseManager);

        GWProConfigPortalInitializer proInitializer = new GWProConfigPortalInitializer();
        proInitializer.setLicenseManager(licenseManager);
        // Unlike the steps above, this init runs outside start, so a RuntimeException here ends
        // contextInitialized.
        proInitializer.init();
        try {
            // If building the verifiers or signer throws, the failure is logged and no pro config
            // attribute is set.
            ctx.setAttribute(GWProConfigPortalImpl.class.getName(), new GWProConfigPortalImpl(
                    proInitializer.getCustomerServiceSignatureVerifier(LICENSE_MANAGER_PROVIDER),
                    proInitializer.getCustomerServiceSignatureVerifier(ENTITLEMENTS_PROVIDER),
                    proInitializer.getProAppSigner()));
        } catch (RuntimeException e) {
            ctx.log("Gateway: no pro config, the licence manager has no verifying or signing key (none ships): " + e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        HazelCastUtil.getInstance().shutdownHazelcastInstance(); // the only member the gateway starts
    }

    // runs one start step; a failure is logged so the admin REST API still starts
    private static void start(ServletContext ctx, String part, Runnable step) {
        // Only RuntimeException is caught, so an Error still ends the start-up.
        try {
            step.run();
        } catch (RuntimeException e) {
            ctx.log("Gateway: could not start the " + part + ": " + e, e);
        }
    }
}
