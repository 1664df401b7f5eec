package se.pelrabex.store.impl;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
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

    static <T> List<T> services(Class<T> type) {
        return ExtensionFramework.isStarted() ? ExtensionFramework.getServices(type) : List.of();
    }

    static ModelType modelType(String id) {
        for (ModelExtension ext : services(ModelExtension.class)) {
            for (ModelType type : ext.getModelTypes()) {
                if (type.getID().equals(id)) {
                    return type;
                }
            }
        }
        return null;
    }

    static SymbolType symbolType(String id) {
        for (ModelExtension ext : services(ModelExtension.class)) {
            for (ModelType type : ext.getModelTypes()) {
                Collection<SymbolType> types = type.getFamily() != null ? type.getFamily().getSymbolTypes() : null;
                if (types != null) {
                    for (SymbolType st : types) {
                        if (st.getID().equals(id)) {
                            return st;
                        }
                    }
                }
            }
        }
        return null;
    }

    static SymbolVariant variant(String typeId, String variantId) {
        SymbolType type = symbolType(typeId);
        if (type == null || type.getVariants() == null || type.getVariants().isEmpty()) {
            return null;
        }
        for (SymbolVariant v : type.getVariants()) {
            if (Objects.equals(v.getID(), variantId)) {
                return v;
            }
        }
        return type.getVariants().get(0);
    }

    static EdgeType edgeType(String id) {
        for (ModelExtension ext : services(ModelExtension.class)) {
            for (ModelType type : ext.getModelTypes()) {
                Collection<EdgeType> types = type.getFamily() != null ? type.getFamily().getEdgeTypes() : null;
                if (types != null) {
                    for (EdgeType et : types) {
                        if (et.getID().equals(id)) {
                            return et;
                        }
                    }
                }
            }
        }
        return null;
    }

    static EdgeRouter router(String id) {
        List<EdgeRouter> routers = services(EdgeRouter.class);
        for (EdgeRouter r : routers) {
            if (r.getID().equals(id)) {
                return r;
            }
        }
        return id == null && !routers.isEmpty() ? routers.get(0) : null;
    }

    static Drawable drawable(MTCompleteVertex vertex) {
        for (DrawableFactory f : services(DrawableFactory.class)) {
            Drawable d = f.getDrawable(vertex);
            if (d != null) {
                return d;
            }
        }
        return null;
    }
}
