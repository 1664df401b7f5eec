// Small stand-in for the dynamicjava service-binding-utils library, which no registry serves:
// only the members this program calls.
package org.dynamicjava.osgi.service_binding_utils;

/**
 * Which services to bind, as an OSGi LDAP filter.
 */
public class ServiceFilter {

    private final String filter;

    private ServiceFilter(String filter) {
        this.filter = filter;
    }

    public static ServiceFilter forInterface(String interfaceName) {
        return new ServiceFilter("(objectClass=" + interfaceName + ")");
    }

    String getFilter() {
        return filter;
    }
}
