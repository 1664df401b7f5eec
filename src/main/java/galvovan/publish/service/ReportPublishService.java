/*
 * Builds one XSL-FO document in a StringBuilder and renders it to PDF through Apache FOP. Before
 * rendering, write saves the logo and one PNG picture per model into a temporary folder. The FO
 * markup points at those images by file URI, and FOP reads them only during the final transform,
 * so the folder is deleted in the finally block after the PDF stream has closed. The model list is
 * walked twice: first for the title page entries, then for one page per model with its picture and
 * symbol table.
 */
package galvovan.publish.service;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;

import com.fasterxml.jackson.databind.node.ObjectNode;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProgressListener;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.mt.tools.file.FileUtil;

/**
 * Report: one PDF (&lt;profile title&gt;.pdf) made with the FOP service from XSL-FO: a title page with the logo
 * and the list of models, then per model a page with its picture and the table of its symbols.
 */
public class ReportPublishService extends AbstractPublishService {

    public ReportPublishService() {
        super("2conciliate_report_profile", BUNDLE.getString("ReportPublishService.name"), "document_pdf.png", 1);
    }

    @Override
    void write(File folder, PublishProfile profile, ObjectNode settings, List<MTModelHeader> models,
            PublishProgressListener listener) throws Exception {
        // Every file the FO refers to lives here, so it must outlive the transform; deletion waits
        // for the finally block.
        File images = FileUtil.createTempDir("report");
        try {
            // One A4 page master with 20mm margins and a single flow: all content goes into this
            // flow, and the later break-before="page" blocks split it into pages.
            StringBuilder fo = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\" font-family=\"Helvetica\" font-size=\"10pt\">"
                    + "<fo:layout-master-set><fo:simple-page-master master-name=\"A4\" page-height=\"297mm\" page-width=\"210mm\" margin=\"20mm\">"
                    + "<fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
                    + "<fo:page-sequence master-reference=\"A4\"><fo:flow flow-name=\"xsl-region-body\">");
            // hasNonNull skips both a missing key and an explicit JSON null; binaryValue() gives
            // the node's bytes, which are written out as the PNG.
            if (settings.hasNonNull("logo")) {
                File logo = new File(images, "logo.png");
                Files.write(logo.toPath(), settings.get("logo").binaryValue());
                fo.append("<fo:block>").append(image(logo, "40mm")).append("</fo:block>");
            }
            fo.append("<fo:block font-size=\"24pt\" space-after=\"12pt\">").append(xml(profile.getTitle())).append("</fo:block>");
            // Title page: one plain block per model title, in the order given, before any model
            // page.
            for (MTModelHeader model : models) {
                fo.append("<fo:block>").append(xml(model.getTitle())).append("</fo:block>");
            }
            // Header cells come from a semicolon-separated bundle entry, and only the first three
            // are used, so the entry must hold at least three parts or columns[2] throws.
            String[] columns = BUNDLE.getString("PublishService.columns").split(";");
            for (int i = 0; i < models.size(); i++) {
                MTModelHeader header = models.get(i);
                listener.setMessage(header.getTitle());
                // done is i and total is models.size() + 1, so 3 models report 0/4, 1/4 and 2/4
                // here and never reach the total in this loop.
                listener.setProgress(i, models.size() + 1);
                MTCompleteModel model = header.load();
                // The file name carries the model id so each picture has its own name in the
                // shared folder; two headers with the same id would write the same file.
                File picture = new File(images, "model-" + header.getID() + ".png");
                ImageIO.write(ModelPicture.paint(model), "png", picture);
                // break-before="page" starts every model on a new page after the title page.
                fo.append("<fo:block break-before=\"page\" font-size=\"16pt\" space-after=\"8pt\">").append(xml(header.getTitle()))
                        .append("</fo:block><fo:block space-after=\"8pt\">").append(image(picture, "100%")).append("</fo:block>");
                List<MTCompleteSymbol> symbols = symbols(model.getSymbols());
                // A model with no listed symbols gets no table, because an fo:table-body without
                // rows is not valid XSL-FO.
                if (!symbols.isEmpty()) {
                    fo.append("<fo:table width=\"100%\" table-layout=\"fixed\"><fo:table-header>");
                    row(fo, columns[0], columns[1], columns[2]);
                    fo.append("</fo:table-header><fo:table-body>");
                    for (MTCompleteSymbol symbol : symbols) {
                        row(fo, symbolRow(symbol));
                    }
                    fo.append("</fo:table-body></fo:table>");
                }
            }
            fo.append("</fo:flow></fo:page-sequence></fo:root>");
            // Every character other than word characters, hyphens and spaces becomes an
            // underscore, so "Q1/Q2: plan" gives "Q1_Q2_ plan.pdf"; an existing file of that name
            // is truncated and overwritten.
            File pdf = new File(folder, profile.getTitle().replaceAll("[^\\w\\- ]", "_") + ".pdf");
            // FOP writes the PDF while the SAX events arrive, so the stream must stay open until
            // transform returns; try-with-resources closes it before the temp images are deleted.
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(pdf.toPath()))) {
                FopFactory fop = ExtensionFramework.getService(FopFactory.class);
                // A transformer with no stylesheet passes the FO text through as SAX events into
                // FOP's handler, which lays out the pages and writes the PDF.
                TransformerFactory.newInstance().newTransformer().transform(new StreamSource(new StringReader(fo.toString())),
                        new SAXResult(fop.newFop(MimeConstants.MIME_PDF, out).getDefaultHandler()));
            }
        } finally {
            FileUtil.deltree(images);
        }
    }

    /**
     * Returns an fo:external-graphic for the file URI; scale-down-to-fit with uniform scaling
     * shrinks a larger image to the given width while keeping its aspect ratio, and leaves smaller
     * images at their own size.
     */
    private static String image(File file, String width) {
        return "<fo:external-graphic src=\"url('" + file.toURI() + "')\" width=\"" + width
                + "\" content-width=\"scale-down-to-fit\" content-height=\"scale-down-to-fit\" scaling=\"uniform\"/>";
    }

    /**
     * Appends one row with a bordered cell for each argument, in argument order.
     */
    private static void row(StringBuilder fo, String... cells) {
        fo.append("<fo:table-row>");
        for (String cell : cells) {
            fo.append("<fo:table-cell border=\"0.5pt solid gray\" padding=\"2pt\"><fo:block>").append(xml(cell)).append("</fo:block></fo:table-cell>");
        }
        fo.append("</fo:table-row>");
    }
}
