package se.pelrabex.mt.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Proxy credentials from the standard system properties ({@code <protocol>.proxyUser},
 * {@code <protocol>.proxyPassword}), used when no module supplies any.
 */
public class ProxySetup {

    private ProxySetup() {
    }

    public static PasswordAuthentication getProxyAuthentication(Authenticator.RequestorType type, String protocol, String host, int port) {
        if (type != Authenticator.RequestorType.PROXY || protocol == null) {
            return null;
        }
        String p = protocol.toLowerCase();
        String user = System.getProperty(p + ".proxyUser");
        String password = System.getProperty(p + ".proxyPassword");
        if (user == null || password == null) {
            return null;
        }
        return new PasswordAuthentication(user, password.toCharArray());
    }
}
