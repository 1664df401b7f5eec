package galvovan.language;

import java.util.ResourceBundle;

/**
 * Gives the user-interface texts of the current locale (English is the base bundle).
 */
public class Babel {

    private static final Babel INSTANCE = new Babel();

    private final ResourceBundle bundle = ResourceBundle.getBundle("galvovan.language.Language");

    private Babel() {
    }

    public static Babel getInstance() {
        return INSTANCE;
    }

    public ResourceBundle getLanguageBundle() {
        return bundle;
    }
}
