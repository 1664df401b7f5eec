/*
 * Filters candidate edge types through the modelling rules for one pair of vertices, keeping the
 * input order. The rule checks run against the model of the from vertex.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.rule.ModelingRules;

/**
 * Finds the edge types the rules allow between two vertices; the first one is
 * the recommended one.
 */
public class EdgeTypeResolver {

    private EdgeTypeResolver() {
    }

    public static List<EdgeType> recommended(List<EdgeType> types, List<ModelingRules> rules,
            MTCompleteVertex from, MTCompleteVertex to) {
        MTCompleteModel model = from.getModel();
        List<EdgeType> result = new ArrayList<>();
        for (EdgeType type : types) {
            boolean ok = true;
            for (ModelingRules r : rules) {
                // A type survives only if every rule that applies to the model's type accepts it.
                // With an empty rules list, every type is returned.
                if (r.applyTo(model.getType()) && !r.accept(model, type, from, to).isOk()) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                result.add(type);
            }
        }
        return result;
    }
}
