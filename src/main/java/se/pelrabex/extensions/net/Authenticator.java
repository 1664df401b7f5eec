package se.pelrabex.extensions.net;

import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Optional;

/**
 * Module-supplied credentials for HTTP and proxy authentication.
 */
public interface Authenticator {

    Optional<PasswordAuthentication> authenticate(URL url, boolean proxy, InetAddress site);
}
