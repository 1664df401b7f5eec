package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Repository object behind vertices: titles per language, prefix, variant, attributes, breakdown model UUIDs,
 * translation flags, models it takes part in.
 */
public interface MTCompleteSymbol extends MTSymbol {

    SymbolVariant getVariant();

    void setVariant(SymbolVariant variant);

    /** Title in the store's current language. */
    String getTitle();

    void setTitle(String title);

    String getRawTitle(MTLanguage language);

    void setTitle(MTLanguage language, String title) throws MTRemoteChangeException;

    String getPrefix();

    boolean isTranslated(MTLanguage language);

    void setTranslated(MTLanguage language, boolean translated);

    List<MTSymbolAttribute> getAttributes(Predicate<MTSymbolAttribute> filter);

    void setAttribute(String name, String data);

    Collection<String> getBreakdownUUIDs();

    void setBreakdownUUIDs(Collection<String> uuids);

    Map<MTModelHeader, List<MTCompleteVertex>> findParticipatesInModels();

    void save() throws MTRemoteChangeException;

    void queueSave(MTRemoteChangeHandler handler);
}
