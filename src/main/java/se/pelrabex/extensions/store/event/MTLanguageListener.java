/*
 * Callbacks for the store's language events, attached through MTStore.addLanguageListener.
 */
package se.pelrabex.extensions.store.event;

import java.util.EventListener;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Notifications about the repository's content languages.
 */
public interface MTLanguageListener extends EventListener {

    /**
     * Receives both the previous and the new current language.
     */
    void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage);

    void languageEdited(MTLanguage language);

    void languageAdded(MTLanguage language);

    void languageRemoved(MTLanguage language);
}
