/*
 * Deep paste: symbolFor creates a symbol in the current workspace with the original's variant and
 * a random UUID string. It copies the original's raw titles, translated flags and attributes, then
 * saves it. CopyEdit.doCopy caches the result per original symbol, so two copied vertices that
 * shared a symbol also share the one new symbol.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Point;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolAttribute;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;

/**
 * Pastes a deep copy: every copied vertex shows a new symbol with the titles
 * and attributes of the original.
 */
public class DeepCopySubmodelEdit extends CopyEdit {

    public DeepCopySubmodelEdit(DefaultModelingModel modelingModel, Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges, Point location, List<ModelingLookAndFeel> lafs,
            MTRemoteChangeHandler errorHandler) {
        super(modelingModel, vertices, edges, location, errorHandler);
    }

    @Override
    MTCompleteSymbol symbolFor(MTCompleteSymbol original) {
        MTStore store = ExtensionFramework.getStore();
        MTCompleteSymbol copy = store.getCurrentWorkspace().createSymbol(original.getVariant(),
                UUID.randomUUID().toString());
        try {
            for (MTLanguage lang : store.getCurrentLanguages()) {
                // Only the languages current now are copied, using raw titles.
                copy.setTitle(lang, original.getRawTitle(lang));
                copy.setTranslated(lang, original.isTranslated(lang));
            }
            // The predicate accepts every attribute.
            for (MTSymbolAttribute attribute : original.getAttributes(a -> true)) {
                copy.setAttribute(attribute.getName(), attribute.getData());
            }
            copy.save();
        } catch (MTRemoteChangeException ex) {
            errorHandler().remoteChangeException(ex);
        }
        return copy;
    }
}
