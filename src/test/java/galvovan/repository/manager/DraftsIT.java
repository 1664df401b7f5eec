/*
 * Tests how drafts on a local repository server are viewed, imported, rejected and looked up by
 * code from the repository manager's dashboard. One setup starts the server on a data folder,
 * registers and opens it, logs in as admin, and creates a target repository and a second user.
 * Each test writes a draft JSON file into the drafts folder and reaches it through the admin's New
 * list or a typed code. It then acts in the draft popup and checks the dashboard lists, the draft
 * file, the server's draft record or the models in the target. View, model and store are static
 * and shared, so each test starts with whatever user and screen the previous one left.
 */
package galvovan.repository.manager;

import static galvovan.TestFramework.HOME;
import static galvovan.repository.manager.ServerRepositoryIT.*;
import static java.awt.event.KeyEvent.*;
import static javax.swing.SwingUtilities.*;
import static org.junit.jupiter.api.Assertions.*;

import galvovan.*;
import java.awt.*;
import java.awt.event.*;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import javax.swing.*;
import org.junit.jupiter.api.*;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.*;
import se.pelrabex.extensions.store.connection.*;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.server.*;
import se.pelrabex.mt.settings.ServerSettingsManager;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.list.UIDashboardEditableList;
import se.pelrabex.mt.workflow.*;
import se.pelrabex.stub.server.RepositoryServer;

/** Drafts placed in the stand-in server's data, handled from the dashboard. */
class DraftsIT {

    /**
     * Tests write draft files here, and its parent folder is given to the server as its data
     * folder.
     */
    private static final File DRAFTS = new File(HOME, "draft-server/drafts");
    /**
     * SV prefixes the source view's text keys; NEW is the label key that list() uses to find the
     * dashboard's New list.
     */
    private static final String SV = "ServerRepositorySourceView.", NEW = SV + "dashboardNew";
    private static ServerRepositorySourceView view;
    private static ServerRepositorySourceModel model;
    private static MTStore store;

    @BeforeAll
    static void start() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("dataFolder", DRAFTS.getParent());
        settings.setProperty("version", Application.getVersion().toString());
        // The server entry points at the loopback address and at the port the RepositoryServer
        // reports once it is built from these settings.
        Server s = new Server();
        s.setName("Drafts");
        s.setHostname("127.0.0.1");
        s.setHttpPort(new RepositoryServer(settings).getPort());
        TestFramework.start();
        // The Shell service is registered only when none exists, so a JVM that already has one
        // keeps it.
        if (ExtensionFramework.getService(Shell.class) == null) {
            ExtensionFramework.registerService(Shell.class.getName(), new ShellImpl(), null);
        }
        store = ExtensionFramework.getStore();
        ApplicationProperties.setProperty("releaseNotesVersion", Application.getVersionName());
        // The saved server list holds only this entry, which is what lets openRepository find
        // "Drafts" by name below.
        ServerSettingsManager.getInstance().saveServers(List.of(s));
        run(() -> RepositoryManager.instance().open());
        // Opening is retried on each poll until the current view is a server view for "Drafts".
        waitFor(() -> {
            RepositoryManager.instance().openRepository("Drafts", null);
            return RepositoryManager.instance().getCurrentView() instanceof ServerRepositorySourceView v && v.getModel().getServer().getName().equals("Drafts");
        });
        view = (ServerRepositorySourceView) RepositoryManager.instance().getCurrentView();
        model = view.getModel();
        login("admin");
        // "Target" is built from the first configuration that loadConfigurations returns; inTarget
        // later connects to the first repository the server lists.
        model.createRepository(model.getRootNode(), "Target", false, model.loadConfigurationContent(model.loadConfigurations().keySet().iterator().next()));
        // The password equals the user name, as login() expects.
        store.service(UserService.class).saveUser("carl", "Carl", "carl", false, false, List.of());
        DRAFTS.mkdirs();
    }

    /** Logs in (password = user name) and shows the dashboard. */
    private static void login(String user) throws Exception {
        model.logout();
        model.login(user, user);
        run(() -> {
            AbstractButton dashboard = button(view, text("galvovan.repository.viewer.menu.dashboard"));
            // When the dashboard is already current it gets two clicks, otherwise one, so the last
            // click always comes from another view.
            if ("dashboard".equals(view.getCurrentView())) {
                dashboard.doClick();
            }
            dashboard.doClick();
        });
        // Content is reloaded after the switch so the lists reflect the user just logged in.
        model.loadContent();
    }

    /**
     * Writes drafts/<code>.json submitted by admin with message "Hi", symbols Pack and Sent, and
     * one FLOW edge from 0 to 1. Single quotes become double quotes, so a title containing a quote
     * breaks the JSON. For example, draft("V1", "Viewed") gives V1.json with "title":"Viewed".
     */
    private static void draft(String code, String title) throws Exception {
        Files.writeString(new File(DRAFTS, code + ".json").toPath(), ("{'title':'" + title + "','type':'GENERAL_MODEL','user':'admin','message':'Hi',"
                + "'symbols':[{'type':'ACTIVITY','title':'Pack','x':9,'y':9,'w':99,'h':60},{'type':'EVENT','title':'Sent','x':200,'y':9,'w':60,'h':60}],"
                + "'edges':[{'type':'FLOW','from':0,'to':1}]}").replace('\'', '"'));
    }

    private static UIDashboardEditableList<?> list(String key) {
        // Matches a list by the text of its first JLabel; get() throws NoSuchElementException when
        // no list carries that label.
        return find(view, UIDashboardEditableList.class).stream().filter(l -> find(l, JLabel.class).get(0).getText().equals(text(key))).findFirst().get();
    }

    private static List<String> titles(String key) {
        // Titles come back in list order, which open() uses as the selection index.
        return list(key).getElements().stream().map(r -> ((ModelReference) r).getTitle()).toList();
    }

    private static DraftView popup(String title) throws Exception {
        // Waits for the import popup titled after the draft that already holds a DraftView, then
        // checks that the message reads "submitter: message", as written by draft().
        Window popup = window(w -> w instanceof ImportDraftsPopup p && title.equals(p.getTitle()) && !find(w, DraftView.class).isEmpty());
        DraftView v = edt(() -> find(popup, DraftView.class).get(0));
        assertEquals("admin: Hi", edt(() -> find(v, WorkflowMessage.class).get(0).getText()));
        return v;
    }

    /** Opens the draft from the admin's New list, its repositories listed. */
    private static DraftView open(String title) throws Exception {
        // Logging in again refreshes the New list so it includes the draft file just written.
        login("admin");
        // The key press is queued without waiting, and popup() then waits for the window on this
        // thread.
        invokeLater(() -> {
            JList<?> drafts = find(list(NEW), JList.class).get(0);
            // indexOf gives -1 for a missing title, which clears the selection, so no popup opens.
            drafts.setSelectedIndex(titles(NEW).indexOf(title));
            drafts.dispatchEvent(new KeyEvent(drafts, KEY_PRESSED, 0, 0, VK_ENTER, CHAR_UNDEFINED));
        });
        DraftView v = popup(title);
        waitFor(() -> button(v, text("ViewDraftPopup.next")).isEnabled());
        return v;
    }

    private static void close(DraftView v) throws Exception {
        Window w = getWindowAncestor(v);
        // WINDOW_CLOSING is what the window's close button sends.
        run(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
        waitFor(() -> !w.isShowing());
    }

    /** Into the target; the admin is maintainer (as the submitter, chosen already), reviewer and approver. */
    private static void importIt(DraftView v) throws Exception {
        run(() -> button(v, text("ViewDraftPopup.next")).doClick());
        // After Next, the step shows four combo boxes.
        waitFor(() -> find(v, JComboBox.class).size() == 4);
        run(() -> {
            // Only the last two boxes change, to their second entries; the first two keep their
            // preset values.
            find(v, JComboBox.class).subList(2, 4).forEach(c -> c.setSelectedIndex(1));
            button(v, text("ViewDraftPopup.import")).doClick();
        });
    }

    /** Symbol titles and edge count of the target's models of that title. */
    private static List<String> inTarget(String title) throws Exception {
        // Each matching model maps to its sorted symbol titles plus its edge count, so the draft
        // from draft() gives "[Pack, Sent] 1". The connection is closed in finally even when
        // loading fails.
        MTRepositoryConnection c = model.connectTo(store.getServer().findRepositories(false).get(0));
        c.open();
        try {
            return store.getCurrentWorkspace().findModelHeaders().stream().filter(h -> h.getTitle().equals(title))
                    .map(h -> h.load().getVertices().stream().map(x -> x.getSymbol().getTitle()).sorted().toList() + " " + h.load().getEdges().size()).toList();
        } finally {
            c.close();
        }
    }

    @Test
    void submittedDraftIsShownWithItsMessage() throws Exception {
        // Only the message check inside popup() asserts anything here.
        draft("V1", "Viewed");
        close(open("Viewed"));
    }

    @Test
    void importedDraftBecomesAModelWithItsRolesAndMovesToTheLists() throws Exception {
        draft("I1", "Imported");
        importIt(open("Imported"));
        for (int i = 0; i < 2; i++) { // as the view moved it, then as the server lists it
            // Each pass needs the draft gone from New and present in both the maintained and
            // approved lists.
            waitFor(() -> !titles(NEW).contains("Imported") && titles(SV + "maintainedByMe").contains("Imported") && titles(SV + "approvedByMe").contains("Imported"));
            login("admin");
        }
        assertEquals(List.of("[Pack, Sent] 1"), inTarget("Imported"));
        // The import is also recorded in the draft file on disk as the IMPORTED status.
        assertTrue(Files.readString(new File(DRAFTS, "I1.json").toPath()).contains("\"IMPORTED\""));
    }

    @Test
    void draftHandledByAnotherUserMeanwhileGivesTheWarningAndNoModel() throws Exception {
        draft("R1", "Raced");
        DraftView v = open("Raced");
        RepositoryService server = store.service(RepositoryService.class); // as another client would
        // The draft's model_id comes back as a Number and is converted to long before rejecting it
        // on the server, after the popup has opened.
        server.rejectDraft(((Number) server.findDraft("R1", -1).get("model_id")).longValue(), "Mine");
        importIt(v);
        Window warning = window(w -> !find(w, JOptionPane.class).isEmpty());
        // The warning names admin, the store's user who made the rejection.
        assertEquals(String.format(text("DraftView.remoteChangeMessage"), "admin"), edt(() -> find(warning, JOptionPane.class).get(0).getMessage()));
        run(warning::dispose);
        close(v);
        // An empty list means no model with that title reached the target.
        assertEquals(List.of(), inTarget("Raced"));
    }

    @Test
    void rejectedDraftKeepsTheMessageOnTheServer() throws Exception {
        draft("J1", "Rejected");
        DraftView v = open("Rejected");
        // Queued because the click opens RejectDialog, which the next line waits for.
        invokeLater(button(v, text("ViewDraftPopup.reject"))::doClick);
        Window dialog = window(w -> w instanceof RejectDialog);
        run(() -> {
            find(dialog, JTextArea.class).get(0).setText("Not ours");
            button(dialog, text("ViewDraftPopup.reject")).doClick();
        });
        waitFor(() -> !v.isShowing());
        // (?s) lets .* span line breaks; REJECTED must appear before the reason in the file.
        assertTrue(Files.readString(new File(DRAFTS, "J1.json").toPath()).matches("(?s).*\"REJECTED\".*\"Not ours\".*"));
        // Once rejected, the server no longer returns the draft.
        assertNull(store.service(RepositoryService.class).findDraft("J1", -1));
    }

    private static void enter(String code) throws Exception {
        // The label found is the one showing the import-by-code text.
        JLabel label = edt(() -> find(view, JLabel.class).stream().filter(l -> text(SV + "labelForDraftImportByCode").equals(l.getText())).findFirst().get());
        // A mouse release on the label brings up a text field in the same parent; the fixed 600 ms
        // sleep gives that field time to appear.
        run(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false)));
        Thread.sleep(600);
        invokeLater(() -> {
            JTextField field = find(label.getParent(), JTextField.class).get(0);
            field.setText(code);
            // Enter arrives as KEY_RELEASED, and the call is queued because a popup may follow.
            field.dispatchEvent(new KeyEvent(field, KEY_RELEASED, 0, 0, VK_ENTER, CHAR_UNDEFINED));
        });
    }

    @Test
    void draftIsImportedByCodeAndAnUnknownCodeGivesTheErrorBalloon() throws Exception {
        draft("C1", "Coded");
        // Carl is not the submitter, and " c1" has a leading space and lower case, yet the test
        // expects the code to find draft C1.
        login("carl");
        enter(" c1");
        close(popup("Coded"));
        enter("nope");
        // An unknown code must show a visible UIPopup whose first label is the error title.
        window(w -> find(w, UIPopup.class).stream().anyMatch(p -> p.isShowing() && find(p, JLabel.class).get(0).getText().equals(text(SV + "erroneousDraftImportCode.title"))));
    }
}
