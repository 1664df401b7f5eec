/*
 * Writes a static site straight into the target folder: an optional logo, then one PNG and one
 * HTML page per model, and finally index.html. The index builder grows across the loop and is
 * written only at the end, while each model page is built and written within its own iteration.
 * byUUID is filled before the loop so that breakdown links point only at models in this
 * publication. head() opens every page and write() closes it, so each page goes through both.
 */
package galvovan.publish.service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.fasterxml.jackson.databind.node.ObjectNode;

import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProgressListener;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModelHeader;

/**
 * Web publication: a static HTML site with index.html listing the models and, per model, model-&lt;id&gt;.html
 * with its picture (model-&lt;id&gt;.png) and a table of its symbols linking to their breakdown models.
 */
public class WebPublishService extends AbstractPublishService {

    public WebPublishService() {
        super("2conciliate_pages_profile", BUNDLE.getString("WebPublishService.name"), "web.png", 0);
    }

    @Override
    void write(File folder, PublishProfile profile, ObjectNode settings, List<MTModelHeader> models,
            PublishProgressListener listener) throws Exception {
        // On duplicate UUIDs the later header wins, since put replaces the earlier entry.
        Map<String, MTModelHeader> byUUID = new HashMap<>();
        models.forEach(model -> byUUID.put(model.getUUID(), model));
        StringBuilder index = head(profile.getTitle());
        if (settings.hasNonNull("logo")) {
            Files.write(new File(folder, "logo.png").toPath(), settings.get("logo").binaryValue());
            index.append("<img class=\"logo\" src=\"logo.png\" alt=\"\">\n");
        }
        index.append("<h1>").append(xml(profile.getTitle())).append("</h1>\n<ul>\n");
        for (int i = 0; i < models.size(); i++) {
            MTModelHeader header = models.get(i);
            listener.setMessage(header.getTitle());
            // Progress is i of models.size() + 1, as in the PDF report.
            listener.setProgress(i, models.size() + 1);
            // The type column shows the type's name, or the type id when the header has no type.
            index.append("<li><a href=\"").append(page(header)).append("\">").append(xml(header.getTitle())).append("</a> ")
                    .append(xml(header.getType() == null ? header.getTypeID() : header.getType().getName())).append("</li>\n");
            MTCompleteModel model = header.load();
            ImageIO.write(ModelPicture.paint(model), "png", new File(folder, "model-" + header.getID() + ".png"));
            // The header row takes every column from the semicolon-separated bundle entry, while
            // each data row adds one more cell after symbolRow's cells for the breakdown links.
            StringBuilder page = head(header.getTitle()).append("<p><a href=\"index.html\">").append(xml(profile.getTitle()))
                    .append("</a></p>\n<h1>").append(xml(header.getTitle())).append("</h1>\n<img src=\"model-")
                    .append(header.getID()).append(".png\" alt=\"").append(xml(header.getTitle())).append("\">\n<table>\n<tr><th>")
                    .append(String.join("</th><th>", BUNDLE.getString("PublishService.columns").split(";"))).append("</th></tr>\n");
            for (MTCompleteSymbol symbol : symbols(model.getSymbols())) {
                page.append("<tr>");
                for (String cell : symbolRow(symbol)) {
                    // Newlines inside a value become <br>, so multi-line values keep their breaks
                    // in the browser.
                    page.append("<td>").append(xml(cell).replace("\n", "<br>")).append("</td>");
                }
                page.append("<td>");
                // Breakdown UUIDs that are not among the published models are skipped, so every
                // link points at a page written in this run.
                for (String uuid : symbol.getBreakdownUUIDs()) {
                    MTModelHeader breakdown = byUUID.get(uuid);
                    if (breakdown != null) {
                        page.append("<a href=\"").append(page(breakdown)).append("\">").append(xml(breakdown.getTitle())).append("</a> ");
                    }
                }
                page.append("</td></tr>\n");
            }
            // The file name comes from page(), the same name the index and the breakdown links use
            // as href.
            write(new File(folder, page(header)), page.append("</table>\n"));
        }
        // The index is written after the loop, so an exception from any model leaves model pages
        // in the folder but no index.html.
        write(new File(folder, "index.html"), index.append("</ul>\n"));
    }

    /**
     * The page name and the picture name share the model id: id 42 gives model-42.html beside
     * model-42.png.
     */
    private static String page(MTModelHeader model) {
        return "model-" + model.getID() + ".html";
    }

    /**
     * Opens a page with a UTF-8 meta tag, the title and a shared inline stylesheet; write() adds
     * the closing tags.
     */
    private static StringBuilder head(String title) {
        return new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(xml(title))
                .append("</title>\n<style>body{font-family:sans-serif;margin:2em}img{max-width:100%}.logo{max-height:64px}"
                        + "table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:4px;text-align:left}</style>"
                        + "</head><body>\n");
    }

    private static void write(File file, StringBuilder html) throws Exception {
        // Appends the closing tags to the given builder itself, then writes it as UTF-8 and
        // replaces any existing file.
        Files.writeString(file.toPath(), html.append("</body></html>\n"), StandardCharsets.UTF_8);
    }
}
