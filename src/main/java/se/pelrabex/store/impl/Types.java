/*
 * Looks up model, symbol and edge types, symbol variants, edge routers and drawables among the
 * extension framework's services, and answers null where nothing matches. Every lookup goes
 * through services, so before the framework starts none of them finds anything. Model types are
 * the root: symbol and edge types are searched in each model type's family, in service order, and
 * the first id match wins.
 */
package se.pelrabex.store.impl;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Resolves stored type ids against the installed model extensions and plug-ins.
 */
final class Types {

    private Types() {
    }

    /**
     * An empty list while the framework is not started, so callers need no start check of their
     * own.
     */
    static <T> List<T> services(Class<T> type) {
        return ExtensionFramework.isStarted() ? ExtensionFramework.getServices(type) : List.of();
    }

    private static Stream<ModelType> modelTypes() {
        return services(ModelExtension.class).stream().flatMap(e -> e.getModelTypes().stream());
    }

    static ModelType modelType(String id) {
        return modelTypes().filter(t -> t.getID().equals(id)).findFirst().orElse(null);
    }

    static SymbolType symbolType(String id) {
        return modelTypes().flatMap(t -> t.getFamily().getSymbolTypes().stream()).filter(t -> t.getID().equals(id)).findFirst().orElse(null);
    }

    /** The type's variant of that id, else its first. */
    static SymbolVariant variant(String typeId, String variantId) {
        SymbolType type = symbolType(typeId);
        // Falls back to the type's first variant when no id matches, including a null variantId.
        // That fallback is computed before any match is known, so the type must have at least one
        // variant. The result is null only when the symbol type is unknown.
        return type == null ? null : type.getVariants().stream().filter(v -> Objects.equals(v.getID(), variantId)).findFirst()
                .orElse(type.getVariants().get(0));
    }

    static EdgeType edgeType(String id) {
        return modelTypes().flatMap(t -> t.getFamily().getEdgeTypes().stream()).filter(t -> t.getID().equals(id)).findFirst().orElse(null);
    }

    static EdgeRouter router(String id) {
        List<EdgeRouter> routers = services(EdgeRouter.class);
        for (EdgeRouter r : routers) {
            if (r.getID().equals(id)) {
                return r;
            }
        }
        // A null id takes the first registered router as the default, while an unknown non-null id
        // gets null.
        return id == null && !routers.isEmpty() ? routers.get(0) : null;
    }

    static Drawable drawable(MTCompleteVertex vertex) {
        // The first factory that answers non-null wins, so when several factories accept the same
        // vertex, their order decides.
        for (DrawableFactory f : services(DrawableFactory.class)) {
            Drawable d = f.getDrawable(vertex);
            if (d != null) {
                return d;
            }
        }
        return null;
    }
}
