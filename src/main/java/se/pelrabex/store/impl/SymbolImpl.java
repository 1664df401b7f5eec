/*
 * Represents one symbol. The constructor reads its SYMBOLS row, its titles per language from
 * TITLES and its attributes, and the setters change only these in-memory copies. save writes them
 * all back in one pass, records the change on the repository and tells symbol listeners; queueSave
 * runs the same save on the store's writer thread. Titles are keyed by language ID, and the
 * unqualified title methods use the store's current language.
 */
package se.pelrabex.store.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSymbolAttribute;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A symbol row with its titles (TITLES, kind 'S') and attributes.
 */
final class SymbolImpl implements MTCompleteSymbol {

    private final Store store;
    private final long id;
    private final String uuid;
    private String typeId;
    private String variantId;
    private String prefix;
    /**
     * Breakdown UUIDs, stored as one comma-separated column; empty when that column is null or
     * empty.
     */
    private List<String> breakdowns = new ArrayList<>();
    private final Map<Long, String> titles = new HashMap<>();
    /**
     * IDs of languages whose title is flagged as translated; saved as the TRANSLATED column of
     * each title row.
     */
    private final Set<Long> translated = new HashSet<>();
    /**
     * Insertion order is kept, so getAttributes and save follow the order rows were read and names
     * first added.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();

    SymbolImpl(Store store, long id) {
        this.store = store;
        this.id = id;
        Db db = store.db();
        String[] row = db.first("SELECT UUID, TYPE_ID, VARIANT_ID, PREFIX, BREAKDOWNS FROM SYMBOLS WHERE ID=?",
                rs -> new String[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)}, id);
        uuid = row[0];
        typeId = row[1];
        variantId = row[2];
        prefix = row[3];
        // Example: "u1,u2" becomes [u1, u2]; the empty string save writes for no breakdowns reads
        // back as an empty list.
        if (row[4] != null && !row[4].isEmpty()) {
            breakdowns = new ArrayList<>(List.of(row[4].split(",")));
        }
        // The mapper fills titles and translated as a side effect and returns null; the list
        // db.list builds is not used, as with the attributes query below.
        db.list("SELECT LANGUAGE_ID, TITLE, TRANSLATED FROM TITLES WHERE OWNER_KIND='S' AND OWNER_ID=?", rs -> {
            titles.put(rs.getLong(1), rs.getString(2));
            if (rs.getBoolean(3)) {
                translated.add(rs.getLong(1));
            }
            return null;
        }, id);
        db.list("SELECT NAME, DATA FROM ATTRIBUTES WHERE SYMBOL_ID=?", rs -> attributes.put(rs.getString(1), rs.getString(2)), id);
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public SymbolType getType() {
        return Types.symbolType(typeId);
    }

    String getTypeID() {
        return typeId;
    }

    @Override
    public SymbolVariant getVariant() {
        return Types.variant(typeId, variantId);
    }

    @Override
    public void setVariant(SymbolVariant variant) {
        // Type and variant are replaced together, so both come from the variant's symbol type.
        typeId = variant.getSymbolType().getID();
        variantId = variant.getID();
    }

    @Override
    public MTCompleteSymbol load() {
        return this;
    }

    @Override
    public String getTitle() {
        // With no current language, or no title stored for it, the title is the empty string.
        MTLanguage language = store.getCurrentLanguage();
        String title = language != null ? titles.get(language.getID()) : null;
        return title != null ? title : "";
    }

    @Override
    public void setTitle(String title) {
        MTLanguage language = store.getCurrentLanguage();
        // Without a current language the new title is dropped.
        if (language != null) {
            titles.put(language.getID(), title);
        }
    }

    @Override
    public String getRawTitle(MTLanguage language) {
        // Reads the given language's title directly, giving "" when none is stored.
        return titles.getOrDefault(language.getID(), "");
    }

    @Override
    public void setTitle(MTLanguage language, String title) {
        titles.put(language.getID(), title);
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public boolean isTranslated(MTLanguage language) {
        return translated.contains(language.getID());
    }

    @Override
    public void setTranslated(MTLanguage language, boolean value) {
        if (value) {
            translated.add(language.getID());
        } else {
            translated.remove(language.getID());
        }
    }

    @Override
    public List<MTSymbolAttribute> getAttributes(Predicate<MTSymbolAttribute> filter) {
        // Each entry is wrapped in a fresh Attribute before filtering, so the filter sees the name
        // and raw data, including null data.
        List<MTSymbolAttribute> result = new ArrayList<>();
        attributes.forEach((name, data) -> {
            MTSymbolAttribute a = new Attribute(name, data);
            if (filter.test(a)) {
                result.add(a);
            }
        });
        return result;
    }

    @Override
    public void setAttribute(String name, String data) {
        attributes.put(name, data);
    }

    @Override
    public Collection<String> getBreakdownUUIDs() {
        // Returns the field itself, so changes made through it reach the next save.
        return breakdowns;
    }

    @Override
    public void setBreakdownUUIDs(Collection<String> uuids) {
        breakdowns = new ArrayList<>(uuids);
    }

    @Override
    public Map<MTModelHeader, List<MTCompleteVertex>> findParticipatesInModels() {
        Map<MTModelHeader, List<MTCompleteVertex>> result = new LinkedHashMap<>();
        // Each model containing the symbol is loaded through the store's cache and its vertices
        // are scanned for this symbol's ID; a symbol placed several times in a model yields
        // several vertices.
        for (Long modelId : store.db().list("SELECT DISTINCT MODEL_ID FROM VERTICES WHERE SYMBOL_ID=?", rs -> rs.getLong(1), id)) {
            ModelImpl model = store.model(modelId).load();
            List<MTCompleteVertex> vertices = new ArrayList<>();
            for (MTCompleteVertex v : model.getVertices()) {
                if (v.getSymbolID() == id) {
                    vertices.add(v);
                }
            }
            result.put(model, vertices);
        }
        return result;
    }

    /**
     * Synchronized on the symbol, so a queued save and a direct save do not interleave. Titles and
     * attributes are merged by key, so rows whose keys are absent from memory stay in the
     * database. Breakdowns are joined back, for example [u1, u2] as "u1,u2".
     */
    @Override
    public synchronized void save() {
        Db db = store.db();
        db.update("UPDATE SYMBOLS SET TYPE_ID=?, VARIANT_ID=?, PREFIX=?, BREAKDOWNS=? WHERE ID=?",
                typeId, variantId, prefix, String.join(",", breakdowns), id);
        titles.forEach((lang, title) -> db.update("MERGE INTO TITLES(OWNER_KIND, OWNER_ID, LANGUAGE_ID, TITLE, TRANSLATED) KEY(OWNER_KIND, OWNER_ID, LANGUAGE_ID) VALUES('S',?,?,?,?)",
                id, lang, title, translated.contains(lang)));
        attributes.forEach((name, data) -> db.update("MERGE INTO ATTRIBUTES(SYMBOL_ID, NAME, DATA) KEY(SYMBOL_ID, NAME) VALUES(?,?,?)", id, name, data));
        store.touch();
        // Listeners receive a TITLE change whichever fields were changed.
        SymbolChangeEvent event = new SymbolChangeEvent(this, SymbolChangeEvent.TITLE, null);
        store.fireSymbol(l -> l.symbolChanged(this, event));
    }

    @Override
    public void queueSave(MTRemoteChangeHandler handler) {
        store.queue(this::save, handler);
    }

    /**
     * Symbols are equal by database ID alone.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof SymbolImpl s && s.id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "Symbol " + id + " " + getTitle();
    }

    private record Attribute(String name, String data) implements MTSymbolAttribute {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isEmpty() {
            // Null and empty data both count as empty.
            return data == null || data.isEmpty();
        }

        @Override
        public String getData() {
            return data;
        }
    }
}
