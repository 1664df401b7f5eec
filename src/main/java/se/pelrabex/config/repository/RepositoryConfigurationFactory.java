/*
 * Parses repository configuration XML from a stream or a string into a DOM. The root element's
 * name, the language list, the embedded export data and the layers flag are exposed through
 * IRepositoryConfiguration. The two bundled configurations are read as UTF-8 text from resources
 * next to this class. Lookups read the kept root element when called and search its whole subtree
 * by tag name.
 */
package se.pelrabex.config.repository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads repository configuration XML (.mtc):
 * {@code <configuration uuid=".." name=".."><languages><language>..</language></languages>
 * <exportdata createLanguages="true">base64</exportdata></configuration>}.
 */
public class RepositoryConfigurationFactory {

    private RepositoryConfigurationFactory() {
    }

    public static String getStandardConfiguration() {
        return readResource("standard.mtc");
    }

    public static String getExtendedConfiguration() {
        return readResource("extended.mtc");
    }

    public static String readConfigurationName(InputStream stream) throws Exception {
        // A missing name attribute yields an empty string, as DOM getAttribute does.
        return parse(stream).getDocumentElement().getAttribute("name");
    }

    public static IRepositoryConfiguration loadWritableConfiguration(InputStream stream) throws Exception {
        return new Configuration(parse(stream).getDocumentElement());
    }

    /** Parses configuration XML text. */
    public static IRepositoryConfiguration loadConfiguration(String xml) throws Exception {
        return loadWritableConfiguration(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static Document parse(InputStream stream) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        // Any document containing a DOCTYPE declaration fails to parse with an exception, and
        // entity references are not expanded.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(stream);
    }

    private static String readResource(String name) {
        // The resource name is resolved relative to this class's package.
        try (InputStream is = RepositoryConfigurationFactory.class.getResourceAsStream(name)) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static final class Configuration implements IRepositoryConfiguration {

        private final Element root;

        Configuration(Element root) {
            this.root = root;
        }

        @Override
        public String getName() {
            return root.getAttribute("name");
        }

        @Override
        public List<String> getLanguages() {
            return texts("language");
        }

        @Override
        public byte[] getExportData() {
            Element data = exportData();
            // No exportdata element gives null, while an empty one gives a zero-length array; the
            // MIME decoder skips line breaks, so wrapped base64 text decodes.
            return data == null ? null : Base64.getMimeDecoder().decode(data.getTextContent().trim());
        }

        @Override
        public boolean isCreateLanguagesFromExportData() {
            Element data = exportData();
            // parseBoolean ignores case, so "TRUE" counts; a missing attribute reads as "" and
            // gives false.
            return data != null && Boolean.parseBoolean(data.getAttribute("createLanguages"));
        }

        @Override
        public boolean isLayers() {
            // True for a layers element at any depth below the root, not only a direct child.
            return root.getElementsByTagName("layers").getLength() > 0;
        }

        private Element exportData() {
            NodeList list = root.getElementsByTagName("exportdata");
            // Only the first exportdata element in document order is used.
            return list.getLength() == 0 ? null : (Element) list.item(0);
        }

        private List<String> texts(String tag) {
            List<String> result = new ArrayList<>();
            NodeList list = root.getElementsByTagName(tag);
            for (int i = 0; i < list.getLength(); i++) {
                // Each text is trimmed, so "<language> X </language>" yields "X"; matching
                // elements anywhere in the subtree are collected in document order.
                result.add(list.item(i).getTextContent().trim());
            }
            return result;
        }
    }
}
