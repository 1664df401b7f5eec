/*
 * Supplies the label font and tells whether the open repository's configuration enables layers.
 * isLayers reads the configuration text stored in row ID 1 of the REPOSITORY table through the
 * local connection's data source. It does so on every call and parses the text with
 * RepositoryConfigurationFactory.
 */
package galvovan;

import java.awt.Font;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;

/**
 * Options of the configuration of the open repository: label font and the layers feature.
 */
public class RepositoryConfigurationDudemeister {

    private static final RepositoryConfigurationDudemeister INSTANCE = new RepositoryConfigurationDudemeister();

    /**
     * One shared font instance: SansSerif, plain, size 11.
     */
    private final Font defaultFont = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

    private RepositoryConfigurationDudemeister() {
    }

    public static RepositoryConfigurationDudemeister instance() {
        return INSTANCE;
    }

    public Font getDefaultFont() {
        return defaultFont;
    }

    /** Whether the configuration of the open (local) repository has the layers feature. */
    public boolean isLayers() {
        try {
            MTConnection connection = ExtensionFramework.getStore().getConnection();
            // Only local repository connections are queried; any other connection, or none, gives
            // false.
            if (connection instanceof MTLocalRepositoryConnection) {
                try (Connection db = ((MTLocalRepositoryConnection) connection).getDataSource().getConnection();
                     ResultSet rs = db.createStatement().executeQuery("SELECT CONFIGURATION FROM REPOSITORY WHERE ID=1")) {
                    // No row, or a null configuration, counts as no layers.
                    return rs.next() && rs.getString(1) != null
                            && RepositoryConfigurationFactory.loadConfiguration(rs.getString(1)).isLayers();
                }
            }
        } catch (Exception ex) {
            // Any failure, parsing included, is logged and the answer is false.
            Logger.getLogger(RepositoryConfigurationDudemeister.class.getName()).log(Level.WARNING, "Could not read the repository configuration", ex);
        }
        return false;
    }
}
