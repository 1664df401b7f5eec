/*
 * Parses a version string into three integers and prints them back joined by dots.
 */
package se.pelrabex.mt.server;

/**
 * A client or server version "major.minor.micro".
 */
public class ServerVersion {

    private final int[] parts = new int[3];

    private ServerVersion() {
    }

    public static ServerVersion fromString(String version) {
        ServerVersion result = new ServerVersion();
        if (version != null) {
            // Dots, hyphens, underscores and spaces all separate parts. Parsing stops at the first
            // non-number and later parts stay 0, so "2.4-beta7" gives 2.4.0 and null gives 0.0.0.
            String[] split = version.trim().split("[.\\-_ ]");
            for (int i = 0; i < Math.min(3, split.length); i++) {
                try {
                    result.parts[i] = Integer.parseInt(split[i]);
                } catch (NumberFormatException ex) {
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return parts[0] + "." + parts[1] + "." + parts[2];
    }
}
