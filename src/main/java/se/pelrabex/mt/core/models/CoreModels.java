/*
 * Defines a fixed catalogue of two model types, each with its own symbol and edge types. The
 * catalogue is built once in the constructor and handed out as the same list. Each type is a small
 * Typed subclass whose equality and hash depend only on the ID. Because of this, lookups such as
 * contains in the rules match any type of the same kind with the same ID. Display names are read
 * from the current language bundle on every getName call.
 */
package se.pelrabex.mt.core.models;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/** The plain model, symbol and edge types of the core-models module. */
public class CoreModels implements ModelExtension {

    public static final String FLOW = "FLOW";
    public static final String RELATION = "RELATION";

    private final List<ModelType> modelTypes;

    public CoreModels() {
        // One TEXT symbol instance is shared by both models; because equality is by ID, a second
        // instance would compare equal anyway.
        Symbol text = new Symbol("TEXT", 120, 40);
        // Arrays.asList gives fixed-size lists, so the catalogue and each model's type lists
        // cannot grow or shrink.
        modelTypes = Arrays.asList(
                new Model("GENERAL_MODEL",
                        Arrays.asList(new Symbol("ACTIVITY", 120, 60), new Symbol("EVENT", 60, 60),
                                new Symbol("DECISION", 80, 80), text),
                        Arrays.asList(new Edge(FLOW), new Edge(RELATION))),
                new Model("CONCEPT_MODEL",
                        Arrays.asList(new Symbol("CONCEPT", 120, 50), text),
                        Arrays.asList(new Edge(RELATION))));
    }

    @Override
    public Collection<ModelType> getModelTypes() {
        return modelTypes;
    }

    private static String name(String kind, String id) {
        // Builds a key such as ModelType.GENERAL_MODEL or SymbolType.ACTIVITY and reads it anew on
        // each call, so names follow the bundle in use at that time.
        return Babel.getInstance().getLanguageBundle().getString(kind + "." + id);
    }

    /** Base of the types; subclasses are equal to any type of their kind with the same ID. */
    private abstract static class Typed {

        final String id;

        Typed(String id) {
            this.id = id;
        }

        public String getID() {
            return id;
        }

        @Override
        public int hashCode() {
            // Hashes the ID alone, which matches the subclasses' equals methods that compare by
            // ID.
            return id.hashCode();
        }

        @Override
        public String toString() {
            return id;
        }
    }

    private static final class Model extends Typed implements ModelType, ModelFamily {

        private final Collection<SymbolType> symbolTypes;
        private final Collection<EdgeType> edgeTypes;

        Model(String id, Collection<SymbolType> symbolTypes, Collection<EdgeType> edgeTypes) {
            super(id);
            this.symbolTypes = symbolTypes;
            this.edgeTypes = edgeTypes;
        }

        @Override
        public boolean equals(Object o) {
            // Equal to any ModelType with this ID, not only to instances of this class.
            return o instanceof ModelType && id.equals(((ModelType) o).getID());
        }

        @Override
        public String getName() {
            return name("ModelType", id);
        }

        @Override
        public ModelFamily getFamily() {
            // A model is its own family, so the family's symbol and edge types are the ones given
            // to the constructor.
            return this;
        }

        @Override
        public Collection<SymbolType> getSymbolTypes() {
            return symbolTypes;
        }

        @Override
        public Collection<EdgeType> getEdgeTypes() {
            return edgeTypes;
        }
    }

    /** A symbol type with a single variant of the same ID. */
    private static final class Symbol extends Typed implements SymbolType, SymbolVariant {

        private final Dimension size;

        Symbol(String id, int width, int height) {
            super(id);
            this.size = new Dimension(width, height);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SymbolType && id.equals(((SymbolType) o).getID());
        }

        @Override
        public String getName() {
            return name("SymbolType", id);
        }

        @Override
        public List<SymbolVariant> getVariants() {
            // The symbol is its own single variant, and the variant's symbol type is the symbol
            // itself.
            return List.of(this);
        }

        @Override
        public SymbolType getSymbolType() {
            return this;
        }

        @Override
        public Dimension getDefaultSize() {
            // Returns a copy, so a caller that resizes the Dimension cannot change the stored
            // default, for example 120 by 60 for ACTIVITY.
            return new Dimension(size);
        }

        @Override
        public boolean isDefaultSizeEditable() {
            return true;
        }
    }

    private static final class Edge extends Typed implements EdgeType {

        Edge(String id) {
            super(id);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof EdgeType && id.equals(((EdgeType) o).getID());
        }

        @Override
        public String getName() {
            return name("EdgeType", id);
        }
    }
}
