/*
 * Parses a string into a URL after calling HiDpiIcon.registerIconProtocol, and rethrows
 * MalformedURLException as IllegalArgumentException so callers need no checked catch.
 */
package se.pelrabex.mt.tools;

import java.net.MalformedURLException;
import java.net.URL;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

public final class URLS {

    private URLS() {
    }

    public static URL createURL(String spec) {
        HiDpiIcon.registerIconProtocol();
        try {
            return new URL(spec);
        } catch(MalformedURLException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
