package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProgressListener;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Built-in pseudo publish service that exports models to an Excel workbook. The wizard routes its
 * profile through the ChooseModels, FilterModels and Excel pages instead of publishing it.
 */
public class PublishExcelService implements PublishService {

    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();
    static final String TYPE = "2conciliate_excel";

    public static class ExcelProfile implements PublishProfile {

        @Override
        public String getTitle() {
            return BUNDLE.getString("PublishExcelService.title");
        }

        @Override
        public byte[] getProfileData() {
            return new byte[0];
        }

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public String getDescription() {
            return BUNDLE.getString("PublishExcelService.description");
        }
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public int getDisplayPreference() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isCreatable() {
        return false;
    }

    @Override
    public MutablePublishProfile createProfile(String title) throws Exception {
        throw new UnsupportedOperationException("Excel profiles cannot be created");
    }

    @Override
    public void editProfile(Window parent, MutablePublishProfile profile, Runnable onSave) throws Exception {
        throw new UnsupportedOperationException("The Excel profile cannot be edited");
    }

    @Override
    public void editProfile(Window parent, MutablePublishProfile profile, PublishService.ProfileEditorKey key, Runnable onSave) throws Exception {
        throw new UnsupportedOperationException("The Excel profile cannot be edited");
    }

    @Override
    public String getName() {
        return BUNDLE.getString("PublishExcelService.title");
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/table.png"));
    }

    @Override
    public boolean isCompatible(PublishProfile profile) {
        return profile instanceof ExcelProfile;
    }

    @Override
    public String getProfileType() {
        return TYPE;
    }

    @Override
    public boolean isImportCompatible(File file) throws Exception {
        return false;
    }

    @Override
    public PublishProfile importProfile(File file) throws Exception {
        throw new UnsupportedOperationException("The Excel profile cannot be imported");
    }

    @Override
    public void exportProfile(PublishProfile profile, File file) throws Exception {
        throw new UnsupportedOperationException("The Excel profile cannot be exported");
    }

    @Override
    public JComponent getPublishSettingsEditor(PublishProfile profile, UploadProfile uploadProfile, Map<String, Object> properties) {
        return null;
    }

    @Override
    public boolean validateBeforePublish(PublishProfile profile, PublishService.InvalidMessage message, Map<String, Object> session) throws Exception {
        return true;
    }

    @Override
    public boolean isAlwaysOverwrite(PublishProfile profile) throws Exception {
        return false;
    }

    @Override
    public void publish(PublishProfile profile, UploadProfile uploadProfile, PublishProgressListener listener,
            Map<String, Object> properties, boolean notifySubscribers, Map<String, Object> session) throws Exception {
        throw new UnsupportedOperationException("Excel exports are written by the publish wizard's Excel page");
    }

    @Override
    public PublishProfile modifyContent(PublishProfile profile, MTNamedQuery content, MTModelHeader startModel) {
        return profile;
    }

    @Override
    public PublishProfile modifyLogo(PublishProfile profile, BufferedImage logo) {
        return profile;
    }

    /**
     * Writes one sheet row per symbol of the given models (model, model type, symbol, symbol type),
     * leaving out symbols whose type id is excluded. Minimal engine: SpreadsheetML 2003 XML, which
     * Excel opens; to be replaced by an Apache POI .xlsx writer.
     */
    static void export(List<MTModelHeader> models, Set<String> excludedTypes, File file) throws IOException {
        try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.println("<?mso-application progid=\"Excel.Sheet\"?>");
            out.println("<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" "
                    + "xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">");
            out.println("<Worksheet ss:Name=\"Models\"><Table>");
            row(out, BUNDLE.getString("PublishExcelService.columns").split(";"));
            for (MTModelHeader header : models) {
                MTCompleteModel model = header.load();
                for (MTCompleteSymbol symbol : model.getSymbols()) {
                    String type = symbol.getType().getID();
                    if (!excludedTypes.contains(type)) {
                        row(out, header.getTitle(), header.getTypeID(), symbol.getTitle(), type);
                    }
                }
            }
            out.println("</Table></Worksheet></Workbook>");
            if (out.checkError()) {
                throw new IOException("Could not write " + file);
            }
        }
    }

    private static void row(PrintWriter out, String... cells) {
        out.print("<Row>");
        for (String cell : cells) {
            out.print("<Cell><Data ss:Type=\"String\">" + escape(cell) + "</Data></Cell>");
        }
        out.println("</Row>");
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
