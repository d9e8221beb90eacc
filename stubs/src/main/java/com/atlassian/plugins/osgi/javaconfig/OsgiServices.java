/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.plugins.osgi.javaconfig;

import standin.host.HostServices;

/** Looks up a service the host exports; here, the one the stand-in host registered for the type. */
public final class OsgiServices {
    private OsgiServices() {}

    public static <T> T importOsgiService(Class<T> serviceType) {
        return HostServices.lookup(serviceType);
    }
}
