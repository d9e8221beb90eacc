/*
 * Publishes five host services, imported from OSGi by interface type, as Spring beans so that
 * components such as MonitoredTaskExecutor can receive CacheManager and I18nResolver through
 * constructor injection.
 */
package com.atlassian.dependencyinsights.spring;

import com.atlassian.cache.CacheManager;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.WebResourceManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Imports the Atlassian host services from OSGi as Spring beans, so they can be
 * used as constructor dependencies.
 */
@Configuration
public class OsgiServiceImports {

    @Bean
    public CacheManager cacheManager() {
        // Backs the ClusteredTaskStore that MonitoredTaskExecutor builds from its injected
        // CacheManager.
        return OsgiServices.importOsgiService(CacheManager.class);
    }

    @Bean
    public I18nResolver i18nResolver() {
        return OsgiServices.importOsgiService(I18nResolver.class);
    }

    /**
     * Spring names this bean salUserManager after the method, not after the UserManager type.
     */
    @Bean
    public UserManager salUserManager() {
        return OsgiServices.importOsgiService(UserManager.class);
    }

    @Bean
    public TemplateRenderer templateRenderer() {
        return OsgiServices.importOsgiService(TemplateRenderer.class);
    }

    @Bean
    public WebResourceManager webResourceManager() {
        return OsgiServices.importOsgiService(WebResourceManager.class);
    }
}
