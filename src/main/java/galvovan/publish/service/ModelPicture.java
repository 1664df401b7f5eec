/*
 * Paints a complete model into an RGB image sized to the model's drawing area, on a white
 * background. It uses a modelling model built from the store and the registered model extensions,
 * which is disposed afterwards.
 */
package galvovan.publish.service;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelRenderer;

/** The picture of a model for publications, painted as the modelling page paints it. */
public final class ModelPicture {

    private ModelPicture() {
    }

    public static BufferedImage paint(MTCompleteModel model) {
        DefaultModelingModel modeling = new DefaultModelingModel(ExtensionFramework.getStore(), model,
                ExtensionFramework.getServices(ModelExtension.class), null);
        try {
            Rectangle area = ModelRenderer.area(modeling);
            BufferedImage image = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, area.width, area.height);
            // Shifts drawing so the area's top-left corner lands at the image origin; e.g. an area
            // starting at (-40, 10) is moved by (40, -10).
            g.translate(-area.x, -area.y);
            ModelRenderer.paint(g, modeling, null);
            g.dispose();
            return image;
        } finally {
            // Disposed in finally, including when sizing or painting throws.
            modeling.dispose();
        }
    }
}
