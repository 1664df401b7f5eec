/*
 * Acts as a publish service that the wizard can list but that never publishes. Creating, editing,
 * importing and exporting profiles all throw UnsupportedOperationException, and so does publish,
 * while modifyContent and modifyLogo hand the profile back unchanged. Its only profile kind is
 * ExcelProfile, which holds no data and takes its title and description from the language bundle.
 * The real output comes from the static export method: it loads each chosen model, writes a
 * summary row and one row per kept object through the row helper, then saves the workbook to the
 * given file.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;
import galvovan.publish.service.AbstractPublishService;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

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

    /**
     * Loaded once when the class initialises. Sheet names, column headers, titles and descriptions
     * all come from this one bundle.
     */
    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();
    /**
     * ExcelProfile.getType and getProfileType both return this same string.
     */
    static final String TYPE = "2conciliate_excel";

    /**
     * Stateless, so every instance is equal in use, and isCompatible accepts any of them.
     */
    public static class ExcelProfile implements PublishProfile {

        @Override
        public String getTitle() {
            return BUNDLE.getString("PublishExcelService.title");
        }

        @Override
        public byte[] getProfileData() {
            // There are no settings to store, so this returns an empty array rather than null.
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
        // The largest possible int, so no other service can report a higher preference.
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
        // Compatibility is decided by class alone; a null profile yields false.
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
        // No settings editor is offered for this service.
        return null;
    }

    @Override
    public boolean validateBeforePublish(PublishProfile profile, PublishService.InvalidMessage message, Map<String, Object> session) throws Exception {
        // There is nothing to check, so validation always passes.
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
        // Neither content nor logo changes this profile.
        return profile;
    }

    @Override
    public PublishProfile modifyLogo(PublishProfile profile, BufferedImage logo) {
        return profile;
    }

    /**
     * Writes an .xlsx workbook: sheet one has a row per model (title, type, number of objects), sheet two a row per
     * object of the models (model, model type, object, object type, description), leaving out excluded object types.
     */
    static void export(List<MTModelHeader> models, Set<String> excludedTypes, File file) throws IOException {
        // Try-with-resources closes the workbook whether the loop completes or a model load or the
        // write throws.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet modelSheet = workbook.createSheet(BUNDLE.getString("Models"));
            Sheet objectSheet = workbook.createSheet(BUNDLE.getString("PublishExcelService.objects"));
            // Each header is one bundle string split on ';' into column titles. The cast makes the
            // String[] itself the varargs array, so each title becomes its own cell.
            row(modelSheet, (Object[]) BUNDLE.getString("PublishExcelService.modelColumns").split(";"));
            row(objectSheet, (Object[]) BUNDLE.getString("PublishExcelService.columns").split(";"));
            for (MTModelHeader header : models) {
                // Each model is fully loaded so that its symbols can be counted and listed.
                MTCompleteModel model = header.load();
                // Falls back to the raw type ID when the header has no resolved type.
                String modelType = header.getType() == null ? header.getTypeID() : header.getType().getName();
                // The int count is boxed to Integer, so row writes it as a numeric cell rather
                // than text.
                row(modelSheet, header.getTitle(), modelType, model.getSymbols().size());
                for (MTCompleteSymbol symbol : model.getSymbols()) {
                    // Exclusion matches on type ID and affects only the objects sheet. The count
                    // on the models sheet still includes excluded objects.
                    if (!excludedTypes.contains(symbol.getType().getID())) {
                        // Cells 0 to 2 (object, object type, description) fill columns three to
                        // five, after the model title and model type.
                        String[] cells = AbstractPublishService.symbolRow(symbol);
                        row(objectSheet, header.getTitle(), modelType, cells[0], cells[1], cells[2]);
                    }
                }
            }
            // The file is opened only after every model has loaded, so a failed load leaves an
            // existing file untouched. Files.newOutputStream creates the file or truncates it.
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                workbook.write(out);
            }
        }
    }

    /**
     * Appends a row at index getPhysicalNumberOfRows. Rows are only created here, without gaps, so
     * that count is always the next free index: after the header the count is 1, so the first
     * model goes to row 1.
     */
    private static void row(Sheet sheet, Object... cells) {
        Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
        for (int i = 0; i < cells.length; i++) {
            // Integer values become numeric cells. Any other value is cast to String, so passing
            // another type throws ClassCastException.
            if (cells[i] instanceof Integer) {
                row.createCell(i).setCellValue((Integer) cells[i]);
            } else {
                row.createCell(i).setCellValue((String) cells[i]);
            }
        }
    }
}
