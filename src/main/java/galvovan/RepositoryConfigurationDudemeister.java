package galvovan;

import java.awt.Font;

/**
 * Options of the configuration of the open repository: label font and the layers feature.
 */
public class RepositoryConfigurationDudemeister {

    private static final RepositoryConfigurationDudemeister INSTANCE = new RepositoryConfigurationDudemeister();

    private final Font defaultFont = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

    private RepositoryConfigurationDudemeister() {
    }

    public static RepositoryConfigurationDudemeister instance() {
        return INSTANCE;
    }

    public Font getDefaultFont() {
        return defaultFont;
    }

    public boolean isLayers() {
        return false;
    }
}
