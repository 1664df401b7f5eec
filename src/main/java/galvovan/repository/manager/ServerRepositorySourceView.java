/*
 * Presents a server-backed repository source as a Swing panel with four views: a login form, the
 * repository tree, a dashboard of model lists and a user editor. Toolbar toggle actions switch
 * between these views and share the usersOn and dashboardOn flags. setCurrentView and
 * updateActions keep those flags and every action's enabled state in line with the connection, the
 * selection and the current user's privileges. The five dashboard lists are refilled whenever the
 * model fires the matching property change, and drafts can also be imported by typing a code into
 * a sliding input panel. Login, logout, activation and lookups run off the event thread, and their
 * callbacks update the UI when they finish.
 */
package galvovan.repository.manager;

import galvovan.Application;
import galvovan.repository.manager.RepositoryActions.ActionID;
import galvovan.repository.manager.RepositorySourceModel.RepositoryNode;
import galvovan.repository.manager.ServerRepositorySourceModel.LoginResult;
import galvovan.repository.users.ChangeMyPasswordEditor;
import galvovan.repository.users.ServerUsersEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.extensions.store.MTUserHeader.ServerPrivilege;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.extensions.ui.SQLEditor;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.tools.graphics.MTRenderingHints;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.animation.UIAnimation;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.layouts.UISwitchLayout;
import se.pelrabex.mt.ui.list.UIDashboardEditableList;
import se.pelrabex.mt.ui.list.UIDashboardEditableListBuilder;
import se.pelrabex.mt.workflow.Draft;
import se.pelrabex.mt.workflow.ImportDraftsPopup;

/**
 * Depends on createToolBar having assigned the action fields and on createViews having built the
 * dashboard lists, because the listeners and setCurrentView dereference them without null checks.
 */
public class ServerRepositorySourceView extends RepositorySourceView
{
  private JPanel dashboard;
  private LoginPanel loginPanel;
  private ServerUsersEditor usersPanel;
  private Action usersAction;
  private Action logoutAction;
  private Action dashboardAction;
  private Action showRepoNameDashboard;
  private Action showModelCountAction;
  /**
   * Kept in fields so dispose can remove exactly these listeners from this view and from the
   * model.
   */
  private final PropertyChangeListener selectionListener;
  private final PropertyChangeListener foldersListener;
  
  /**
   * Both animations drive the same translation of draftByCodePanel. Show slides it from 0 to minus
   * the label width, and hide slides it back to 0.
   */
  private final UIAnimation showInputAnimation;
  private final UIAnimation hideInputAnimation;
  private final JTextField tfCodeInput;
  private final JLabel lblCodeInput;
  private final JPanel draftByCodePanel;
  
  private UIDashboardEditableList<ModelReference> listDrafts;
  private UIDashboardEditableList<ModelReference> listMaintenance;
  private UIDashboardEditableList<ModelReference> listApprove;
  private UIDashboardEditableList<ModelReference> listMeMaintainer;
  private UIDashboardEditableList<ModelReference> listMeApprover;
  
  /**
   * Current horizontal offset of the code input panel. hideCodeInput reads it to tell whether the
   * panel is slid out (non-zero) or at rest (0).
   */
  private int transX = 0;
  /**
   * Read by stringifyModelReference each time a list row is painted, so flipping it only needs a
   * repaint of the lists.
   */
  private boolean showRepoNamesInDashboard = false;
  
  public ServerRepositorySourceView(ServerRepositorySourceModel model,
                                    RepositoryActions actions)
  {
    super(model, actions);
    
    // The selection is re-read on each change, so actions such as rename or remove follow what the
    // user has picked in the tree.
    this.addPropertyChangeListener("selection", selectionListener = evt -> {
      updateActions((RepositorySourceView.Selection) evt.getNewValue());
    });
    
    model.addPropertyChangeListener("showFolders",
        foldersListener = evt -> updateActions(getSelection()));
    
    // Each list listener below rebuilds its list from scratch from the model's current collection
    // instead of applying deltas. This means a repeated event never duplicates rows.
    model.addPropertyChangeListener("drafts", evt -> {
      listDrafts.clear();
      model.getNewModels().forEach(modelRef -> listDrafts.addElement(modelRef));
    });
    
    model.addPropertyChangeListener("maintenance", evt -> {
      listMaintenance.clear();
      model.getMaintained().forEach(modelRef -> listMaintenance.addElement(modelRef));
    });
    
    model.addPropertyChangeListener("approve", evt -> {
      listApprove.clear();
      model.getApproved().forEach(modelRef -> listApprove.addElement(modelRef));
    });

    model.addPropertyChangeListener("meMaintainer", evt -> {
      listMeMaintainer.clear();
      model.getMeMaintainer().forEach(modelRef -> listMeMaintainer.addElement(modelRef));
    });
    
    model.addPropertyChangeListener("meApprover", evt -> {
      listMeApprover.clear();
      model.getMeApprover().forEach(modelRef -> listMeApprover.addElement(modelRef));
    });
    
    lblCodeInput = new JLabel(getLangBundle().getString("ServerRepositorySourceView.labelForDraftImportByCode"));
    tfCodeInput = new JTextField();
    final UISwitchLayout animLayout = new UISwitchLayout();
    draftByCodePanel = new JPanel(animLayout);
    draftByCodePanel.setBackground(UIColorScheme.PELRABEX_GRAY_DARK);
    lblCodeInput.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e)
      {
        showCodeInput();
      }
    });
    lblCodeInput.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    lblCodeInput.setForeground(Color.WHITE);
    lblCodeInput.setFont(Font.decode("Verdana-bold-12"));
    lblCodeInput.setBorder(BorderFactory.createEmptyBorder(0,10,0,0));
    
    // Shared between the animation callbacks and the key listener. Enter only triggers an import
    // after the show animation reports done, so a half-slid field cannot submit.
    final AtomicBoolean codeInputShowing = new AtomicBoolean(false);
    // The done flag is copied into codeInputShowing, which becomes true only on the final frame of
    // the slide-in.
    showInputAnimation = new UIAnimation((val, done) -> {
      transX = val;
      animLayout.translate(val, draftByCodePanel);
      draftByCodePanel.repaint();
      codeInputShowing.set(done);
    });
    // Any frame of the hide animation marks the input as not showing, so Enter is ignored as soon
    // as hiding starts.
    hideInputAnimation = new UIAnimation((val, done) -> {
      transX = val;
      animLayout.translate(val, draftByCodePanel);
      draftByCodePanel.repaint();
      codeInputShowing.set(false);
    });
    
    tfCodeInput.setFont(Font.decode("Verdana-bold-12"));
    // The original border is kept as the outer part of a compound border so the field keeps its
    // look. The hint is drawn by a second, zero-inset inner border.
    final Border outer = tfCodeInput.getBorder();
    final String shadowText =
        getLangBundle().getString("ServerRepositorySourceView.shadowTextForDraftImportByCode");
    // Inner border paints the hint text while the field is empty
    tfCodeInput.setBorder(BorderFactory.createCompoundBorder(outer, new Border() {
      @Override
      public void paintBorder(Component c, Graphics g, int x, int y,
          int width, int height)
      {
        // The hint is drawn only while the field is empty, so it disappears on the first typed
        // character and comes back if the text is deleted.
        if (tfCodeInput.getText().isEmpty())
        {
          Graphics2D g2 = (Graphics2D) g;
          g2.setFont(tfCodeInput.getFont());
          g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
          int top = tfCodeInput.getInsets().top;
          g2.addRenderingHints(MTRenderingHints.getDesktopRenderingHints());
          // The baseline is placed below the field's top inset by the font's max ascent plus one
          // pixel. With a top inset of 3 and a max ascent of 12, the text is drawn at y + 16.
          g2.drawString(shadowText, x, 1+y+top+g.getFontMetrics().getMaxAscent());
        }
      }
      
      @Override
      public Insets getBorderInsets(Component c)
      {
        // Zero insets keep the inner border from shifting the text field's content. It only paints
        // over it.
        return new Insets(0, 0, 0, 0);
      }

      @Override
      public boolean isBorderOpaque()
      {
        return false;
      }
    }));
    tfCodeInput.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e)
      {
        // keyReleased fires once per key press. The code is read as typed, untrimmed, and passed
        // straight to importByCode.
        if (e.getKeyCode() == KeyEvent.VK_ENTER && codeInputShowing.get())
        {
          String code = tfCodeInput.getText();
          importByCode(model, code);
        }
        else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
        {
          hideCodeInput();
        }
      }
    });
    // Losing focus, for example by clicking elsewhere, slides the input back to the label.
    // hideCodeInput ignores the call if the panel is already at rest.
    tfCodeInput.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e)
      {
        if (tfCodeInput.isVisible())
          hideCodeInput();
      }
    });
    
    draftByCodePanel.add(lblCodeInput, Boolean.toString(true));
    draftByCodePanel.add("", tfCodeInput);
    
    // Every view starts on the login form. setCurrentView also resets the dashboard and users
    // toggles and refreshes the actions.
    setCurrentView("login");
  }
  
  @Override
  boolean isTemplatesEnabled()
  {
    return getModel().isRepositoryTemplatesEnabled();
  }

  @Override
  boolean canCreateTemplate()
  {
    // Templates can be created only when the model has templates enabled and a current user exists
    // who is an admin. Everything else yields false.
    if (isTemplatesEnabled())
    {
      MTUser user = getModel().getStore().getCurrentUser();
      return user != null && user.isAdmin();
    }
    else
      return false;
  }

  @Override
  public ServerRepositorySourceModel getModel()
  {
    return (ServerRepositorySourceModel) super.getModel();
  }

  @Override
  String getTitle()
  {
    return getModel().getServer().getName();
  }
  
  @Override
  void activate()
  {
    // An open connection whose message service is closed or reports a lost connection is treated
    // as stale. The view logs out instead of activating, and the logout worker then shows the
    // login form.
    MTServerConnection conn = getModel().getConnection();
    if (conn.isOpen() && 
        (!conn.getMessageService().isOpen() || 
         conn.getMessageService().isConnectionLost()))
    {
      logout();
      return;
    }
    new SwingWorker<Void, Void>()
    {
      @Override
      protected Void doInBackground() throws Exception
      {
        // The store's data source is pointed at the server connection only while it is open,
        // otherwise it is cleared to null. setDataSourceConnection is skipped when the store
        // already holds that value.
        MTServerConnection conn = getModel().getConnection();
        conn = conn.isOpen() ? conn : null;
        if (getModel().getStore().getConnection() != conn)
          getModel().getStore().setDataSourceConnection(conn);
        return null;
      }
      
      @Override
      protected void done()
      {
        // get() rethrows any failure from the background step. The finally block still completes
        // activation before the wrapped exception leaves done().
        try
        {
          get();
        }
        catch (Exception ex)
        {
          throw new RuntimeException(ex);
        }
        finally
        {
          // The order here matters: activation first, then the action states, then any pending
          // creation wizard and finally any pending open. The pending steps read the state that
          // the earlier steps set.
          ServerRepositorySourceView.super.activate();
          updateActions(getSelection());
          createOnActivate();
          openOnActivate();
        }
      }
    }.execute();
  }
  
  @Override
  void openOnActivate()
  {
    // A pending open request is only passed on to the base class while the model is still
    // connected. Otherwise it is left untouched.
    if (getModel().isConnected())
      super.openOnActivate();
    else if (openOnActivate != null)
    {
      // TODO: issue a message here saying that locator opening was not
      // performed because the user is not connected anymore
    }
  }
  
  @Override
  void createOnActivate()
  {
    // Same rule as openOnActivate: a pending creation only runs while the model is connected.
    if (getModel().isConnected())
      super.createOnActivate();
    else if (createOnActivate)
    {
      // TODO: issue a message here saying that creation wizard was not opened
      // because the user is not connected anymore
    }
  }
  
  @Override
  void dispose()
  {
    super.dispose();
    removePropertyChangeListener("selection", selectionListener);
    getModel().removePropertyChangeListener("showFolders", foldersListener);
    if (getModel().isConnected())
    {
      // The server logout runs on a one-off single-thread executor so dispose returns without
      // waiting. shutdown lets the submitted logout finish and then lets the thread end.
      ExecutorService executor = Executors.newSingleThreadExecutor();
      executor.submit(getModel()::logout);
      executor.shutdown();
    }
  }
  
  @Override
  JPopupMenu getPopupMenu(Selection selection)
  {
    JPopupMenu menu = new JPopupMenu();
    // The branches go from most to least specific. An empty selection offers only repository
    // creation, and a multi-repository selection offers only removal.
    if (getSelection().isEmpty())
    {
      menu.add(getActions().getAction(ActionID.NEW_REPOSITORY));
    }
    else if (getSelection().isSingleFolder())
    {
      menu.add(getActions().getAction(ActionID.NEW_REPOSITORY));
      menu.add(getActions().getAction(ActionID.NEW_FOLDER));
      menu.add(getActions().getAction(ActionID.RENAME_FOLDER));
      menu.add(getActions().getAction(ActionID.REMOVE_FOLDER));
    }
    else if (getSelection().isSingleRepository())
    {
      menu.add(getActions().getAction(ActionID.OPEN_REPOSITORY));
      menu.add(getActions().getAction(ActionID.RENAME_REPOSITORY));
      menu.add(getActions().getAction(ActionID.REMOVE_REPOSITORIES));
      // Admins with templates enabled get the one conversion that reverses the selected
      // repository's current state. A template shows convert-to-repository, and a regular
      // repository shows convert-to-template.
      if (getModel().isRepositoryTemplatesEnabled() &&
          getModel().getStore().getCurrentUser().isAdmin())
      {
        RepositoryNode repoNode = getSelection().getRepositories().get(0);
        if (repoNode.getRepository().isTemplate())
          menu.add(getActions().getAction(ActionID.CONVERT_TO_REPOSITORY));
        else 
          menu.add(getActions().getAction(ActionID.CONVERT_TO_TEMPLATE));
      }
      menu.addSeparator();
      menu.add(getActions().getAction(ActionID.WORKSPACES));
    }
    else if (getSelection().isRepositories())
    {
      menu.add(getActions().getAction(ActionID.REMOVE_REPOSITORIES));
    }
    return menu;
  }

  @Override
  UIToolBar createToolBar()
  {
    // Besides adding buttons, this assigns usersAction, dashboardAction, showRepoNameDashboard,
    // showModelCountAction and logoutAction. updateActions and setCurrentView rely on these
    // fields.
    UIToolBar bar = super.createToolBar();
    
    bar.setFloatable(false);
    bar.addLeft(getActions().getAction(ActionID.NEW_REPOSITORY));
    bar.addLeft(getActions().getAction(ActionID.OPEN_REPOSITORY));
    bar.addLeft(getActions().getAction(ActionID.RENAME_REPOSITORY));
    bar.addLeft(getActions().getAction(ActionID.REMOVE_REPOSITORIES));
    
    if (getModel().isFoldersEnabled())
    {
      bar.addSeparatorLeft();
      bar.addLeft(getActions().getAction(ActionID.NEW_FOLDER));
      bar.addLeft(getActions().getAction(ActionID.RENAME_FOLDER));
      bar.addLeft(getActions().getAction(ActionID.REMOVE_FOLDER));
      // The toggle's selected state is seeded from the model so the button matches whether folders
      // are currently shown.
      Action toggleFoldersAction = getActions().getAction(ActionID.TOGGLE_FOLDERS);
      bar.addLeft(new JToggleButton(toggleFoldersAction));
      toggleFoldersAction.putValue(Action.SELECTED_KEY,
          getModel().isShowFolders() ? true : false);
    }
    
    bar.addSeparatorLeft();
    bar.addLeft(new JToggleButton(usersAction = createUsersAction()));
    bar.addLeft(new JToggleButton(dashboardAction = createDashboardAction()));
    bar.addLeft(new JToggleButton(showRepoNameDashboard = createShowRepoNameAction()));
    bar.addLeft(new JToggleButton(showModelCountAction = createShowModelCountAction()));
    bar.addSeparatorLeft();
    bar.addLeft(getActions().getAction(ActionID.REFRESH));
    bar.addLeft(logoutAction = createLogoutAction());
    return bar;
  }

  @Override
  void debugSQL()
  {
    SQLEditor editor = ExtensionFramework.getService(SQLEditor.class);
    // The cast assumes this panel sits inside a JFrame, not a dialog or other window.
    JFrame parent = (JFrame) SwingUtilities.getWindowAncestor(this);
    editor.show(parent, true);
  }
  
  @Override
  void createRepository()
  {
    // Only users with the manage-repositories server privilege reach the base creation flow.
    // Everyone else gets an error dialog, and nothing is created.
    boolean serverAdmin =
        getModel().getStore().getCurrentUser().
            hasServerPrivileges(ServerPrivilege.MANAGE_REPOSITORIES);
    if (!serverAdmin)
    {
      JOptionPane.showMessageDialog(getParentFrame(), 
          getLangBundle().getString("ServerRepositorySourceView.cannotCreateRepository"),
          getLangBundle().getString("Error"),
          JOptionPane.ERROR_MESSAGE);
      return;
    }
      
    super.createRepository();
  }

  @Override
  void setTemplate(boolean template)
  {
    // Template conversion is applied only to a single selected repository. Any other selection is
    // ignored.
    if (getSelection().isSingleRepository())
    {
      RepositoryNode repoNode = getSelection().getRepositories().get(0);
      getModel().setTemplate(repoNode, template);
    }
  }
  
  @Override
  Map<JComponent, String> createViews()
  {
    // Maps each component to the view key that setCurrentView uses to show it: "dashboard",
    // "users" and "login".
    final Map<JComponent, String> result = new HashMap<>();
    
    // The dashboard, users and login panels are created once and reused on later calls. The five
    // lists below are replaced on every call, so the model listeners fill whichever instances are
    // current.
    if (dashboard == null)
      dashboard = new JPanel();
    
    // Every list sorts by model title and paints rows with stringifyModelReference. The drafts
    // list imports the row it acts on, while the other four open the model in its repository.
    listDrafts = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
        .setElementPainter(this::stringifyModelReference)
        .setOnActionFunction(this::importModel)
        .setComparator(Comparator.comparing(m -> m.getTitle()))
        .build();
    listDrafts.setTitle(getLangBundle().getString(
          "ServerRepositorySourceView.dashboardNew"));
    listDrafts.setActionText(getLangBundle().getString(
          "ServerRepositorySourceView.dashboardNewAction"));
    // colorMapOf takes the colours in this order: dark, base, bright, brightest, title font, row
    // font and disabled font.
    listDrafts.setColorMap(colorMapOf(
        UIColorScheme.DASHBOARD_ORANGE_BORDER,
        UIColorScheme.PELRABEX_BACKGROUND,
        UIColorScheme.DASHBOARD_ORANGE_HEADER,
        UIColorScheme.PELRABEX_SELECTION,
        Color.WHITE,
        UIColorScheme.PELRABEX_TEXT_COLOR,
        UIColorScheme.PELRABEX_GRAY_LIGHT));
    
    listMaintenance = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
        .setElementPainter(this::stringifyModelReference)
        .setComparator(Comparator.comparing(m -> m.getTitle()))
        .setOnActionFunction(this::openModel)
        .build();
    listMaintenance.setTitle(getLangBundle().getString(
        "ServerRepositorySourceView.underMaintenance"));
    listMaintenance.setColorMap(colorMapOf(
        UIColorScheme.DASHBOARD_TURQUOISE_BORDER,
        UIColorScheme.PELRABEX_BACKGROUND,
        UIColorScheme.DASHBOARD_TURQUOISE_HEADER,
        UIColorScheme.PELRABEX_SELECTION,
        Color.WHITE, 
        UIColorScheme.PELRABEX_TEXT_COLOR,
        UIColorScheme.PELRABEX_GRAY_LIGHT));

    listApprove = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
        .setElementPainter(this::stringifyModelReference)
        .setComparator(Comparator.comparing(m -> m.getTitle()))
        .setOnActionFunction(this::openModel)
        .build();
    listApprove.setTitle(getLangBundle().getString(
        "ServerRepositorySourceView.forMeToApprove"));
    listApprove.setColorMap(colorMapOf(
        UIColorScheme.DASHBOARD_ORANGE_BORDER,
        UIColorScheme.PELRABEX_BACKGROUND,
        UIColorScheme.DASHBOARD_ORANGE_HEADER,
        UIColorScheme.PELRABEX_SELECTION,
        Color.WHITE, 
        UIColorScheme.PELRABEX_TEXT_COLOR,
        UIColorScheme.PELRABEX_GRAY_LIGHT));

    listMeMaintainer = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
        .setElementPainter(this::stringifyModelReference)
        .setComparator(Comparator.comparing(m -> m.getTitle()))
        .setOnActionFunction(this::openModel)
        .build();
    listMeMaintainer.setTitle(getLangBundle().getString(
        "ServerRepositorySourceView.maintainedByMe"));
    listMeMaintainer.setColorMap(colorMapOf(
        UIColorScheme.DASHBOARD_DARK_TURQUOISE_BORDER,
        UIColorScheme.PELRABEX_BACKGROUND, 
        UIColorScheme.DASHBOARD_DARK_TURQUOISE_HEADER,
        UIColorScheme.PELRABEX_SELECTION, Color.WHITE, 
        UIColorScheme.PELRABEX_TEXT_COLOR,
        UIColorScheme.PELRABEX_GRAY_LIGHT));

    listMeApprover = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
        .setElementPainter(this::stringifyModelReference)
        .setComparator(Comparator.comparing(m -> m.getTitle()))
        .setOnActionFunction(this::openModel)
        .build();
    listMeApprover.setTitle(getLangBundle().getString(
        "ServerRepositorySourceView.approvedByMe"));
    listMeApprover.setColorMap(colorMapOf(
        UIColorScheme.DASHBOARD_DARK_TURQUOISE_BORDER,
        UIColorScheme.PELRABEX_BACKGROUND, 
        UIColorScheme.DASHBOARD_DARK_TURQUOISE_HEADER,
        UIColorScheme.PELRABEX_SELECTION, Color.WHITE, 
        UIColorScheme.PELRABEX_TEXT_COLOR,
        UIColorScheme.PELRABEX_GRAY_LIGHT));
    
    result.put(dashboard, "dashboard");
      
    if (usersPanel == null)
      usersPanel = new ServerUsersEditor(ExtensionFramework.getStore());
    result.put(usersPanel, "users");
    
    if (loginPanel == null)
      loginPanel = new LoginPanel(getModel().getServer(), this::login);
    result.put(loginPanel, "login");

    return result;
  }

  @Override
  void setCurrentView(String viewKey)
  {
    super.setCurrentView(viewKey);
    // Leaving the dashboard clears its toggle and disables the repository-name toggle, which only
    // applies to dashboard rows. Leaving the users view clears that toggle too.
    if (!"dashboard".equals(viewKey))
    {
      dashboardOn = false;
      dashboardAction.putValue(Action.SELECTED_KEY, Boolean.FALSE);
      showRepoNameDashboard.setEnabled(false);
      repaint();
    }
    if (!"users".equals(viewKey))
    {
      usersOn = false;
      usersAction.putValue(Action.SELECTED_KEY, Boolean.FALSE);
      repaint();
    }
    // Runs after the flags are reset, so enabled states such as refresh and model count see the
    // new view.
    updateActions(getSelection());
  }
  
  /**
   * Builds the row text: title, then " @ repository" when names are switched on, then "
   * [workspace]" unless the workspace title is "Default". Example: "Orders", repository "Sales",
   * workspace "Q1" gives "Orders @ Sales [Q1]". In workspace "Default" it gives "Orders @ Sales".
   */
  private String stringifyModelReference(ModelReference ref)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(ref.getTitle());
    String ws = ref.getWorkspaceTitle();
    if (showRepoNamesInDashboard)
    {
      sb.append(" @ ")
        .append(ref.getRepositoryTitle());
    }
    if (!"Default".equals(ws))
      sb.append(" [").append(ws).append("]");
    
    return sb.toString();
  }

  private void importModel(ModelReference ref)
  {
    JFrame parent = (JFrame) SwingUtilities.getWindowAncestor(this);
    // The popup calls back with optional maintainer, reviewer and approver once the import is
    // done. The lists are then updated locally without waiting for a model event.
    ImportDraftsPopup ui = new ImportDraftsPopup( 
      parent, ref, (maintainer, reviewer, approver) -> {
      listDrafts.removeElement(ref);
      MTUserHeader currentUser = getModel().getStore().getCurrentUser();
      // When the current user becomes maintainer, the draft appears both in the maintenance list
      // and in the maintained-by-me list.
      maintainer.ifPresent(m -> {
        if (Objects.equals(m, currentUser))
        {
          listMaintenance.addElement(ref);
          listMeMaintainer.addElement(ref);
        }
      });
      // The else-if adds the draft to the approved-by-me list at most once, even when the current
      // user is both reviewer and approver.
      if (reviewer.isPresent() && Objects.equals(reviewer.get(), currentUser))
      {
        listMeApprover.addElement(ref);
      }
      else if (approver.isPresent() && Objects.equals(approver.get(), currentUser))
      {
        listMeApprover.addElement(ref);
      }
    });
    ui.setLocationRelativeTo(parent);
    ui.setVisible(true);
  }
  
  private void openModel(ModelReference ref)
  {
    long repoID = ref.getRepositoryID();
    // Finds the repository by ID among all known repositories. If none matches, nothing happens
    // and the busy state is never set.
    getModel().getAllRepositories().stream()
        .filter(repo -> repoID == repo.getRepositoryID())
        .findAny()
        .ifPresent(repo -> {
          Application.getShell().get().setBusy(true);
          // The work step sets the workspace, waits on the repository's shell future, and then
          // looks up the model header by ID in the now-current workspace. It returns a Runnable,
          // so shell.open happens inside the send callback rather than in the work step.
          WorkChain.start().make(() -> {
            repo.setWorkspaceID(ref.getWorkspaceID());
            CompletableFuture<Shell> cf = openRepository(repo);
            Shell shell = cf.get();
            MTIterator<MTModelHeader> it = 
                getModel().getStore().getCurrentWorkspace()
                .createQuery()
                .models()
                .select(Arrays.asList(ref.getID()))
                .execute()
                .getHeaderIterator(MTModelHeader.class);
            // If the model no longer exists in that workspace, the repository still opens but no
            // model is shown.
            MTModelHeader model = it.hasNext() ? it.next() : null; 
            return () -> {
              if (model != null)
                shell.open(model);
            };
          }).send((runner, err) -> {
            // Busy is cleared before an error is rethrown, so a failure does not leave the shell
            // stuck busy.
            Application.getShell().get().setBusy(false);
            if (err.isPresent())
              throw new RuntimeException(err.get());
            runner.run();
          }).done();
        });
  }
  
  private Function<UIDashboardEditableList.ColorArea, Color> colorMapOf(
      Color dark, Color base, Color bright, Color brightest, Color titleFont,
      Color font, Color disabledFont)
  {
    // The seven colours cover the list areas in roles. Hover and selection use brightest, header
    // and action use bright, rows and input border use base, add/remove/border/scroll use dark,
    // and area kinds not listed here fall back to white.
    return area -> {
      switch (area)
      {
      case HOVER_ROW_BG:
      case SELECTED_ROW_BG:
        return brightest;
      case ACTION_BG:
      case TITLE_BG:
        return bright;
      case BASE_BG:
      case EVEN_ROW_BG:
      case ODD_ROW_BG:
        return base;
      case ADD_BG:
      case REMOVE_BG:
        return dark;
      case SCROLL_THUMB:
      case BORDER:
        return dark;
      case INPUT_BORDER:
        return base;
      case ACTION_FG:
      case ADD_FG:
      case TITLE_FG:
        return titleFont;
      case HOVER_ROW_FG:
      case EVEN_ROW_FG:
      case ODD_ROW_FG:
      case SELECTED_ROW_FG:
        return font;
      case DISABLED_TEXT_FG:
        return disabledFont;
      default:
        return Color.WHITE;
      }
    };
  }
  
  private void importByCode(ServerRepositorySourceModel model, String code)
  {
    Application.getShell().get().setBusy(true);
    // A connection to the lite repository is opened only for the draft lookup. The finally block
    // closes it even when findDraft throws.
    WorkChain.start().make(() -> {
      MTStore store = model.getStore();
      MTRepository liteRepo = store.getServer().findLiteRepository();
      MTRepositoryConnection conn = model.connectTo(liteRepo);
      conn.open();
      Draft draft = null;
      try
      {
        MTCompleteModel m = store.getServer().findDraft(code);
        MTLanguage lang = store.getCurrentLanguage();
        // A draft is built only when both the model and a current language exist. If either is
        // missing, draft stays null and the error popup is shown instead.
        if (m != null && lang != null)
        {
          draft = new Draft(m, lang);
        }
      }
      finally
      {
        conn.close();
      }
      
      return draft;
    }).send((draft, err) -> {
      // When the lookup fails with an exception, it is rethrown here. hideCodeInput is then not
      // reached, and the input stays open.
      Application.getShell().get().setBusy(false);
      if (err.isPresent())
        throw new RuntimeException(err.get());
      else if (draft == null)
      {
        UIPopup errorPopup = new UIPopup(true, false, true) {
          @Override
          protected void onConfirm() {}
          protected void onCancel() {}
          protected void onHide() {}
        };
        JLabel lblErrorTitle =
            new JLabel(getLangBundle().getString(
                "ServerRepositorySourceView.erroneousDraftImportCode.title"));
        JTextArea taErrorMessage = 
            new JTextArea(getLangBundle().getString(
                "ServerRepositorySourceView.erroneousDraftImportCode.message"));
        lblErrorTitle.setFont(Font.decode("Verdana-bold-12"));
        taErrorMessage.setFont(Font.decode("Verdana-plain-12"));
        taErrorMessage.setEditable(false);
        taErrorMessage.setColumns(20);
        taErrorMessage.setLineWrap(true);
        taErrorMessage.setWrapStyleWord(true);
        JPanel errorPane = new JPanel(new BorderLayout());
        errorPane.add(lblErrorTitle, BorderLayout.NORTH);
        errorPane.add(taErrorMessage, BorderLayout.CENTER);
        errorPopup.add(errorPane);
        errorPopup.pack();
        
        // Centres the popup horizontally on the field and drops it to mid-height. With a field 200
        // wide, 30 high and a popup 160 wide, it appears at (20, 15) relative to the field.
        errorPopup.show(tfCodeInput, tfCodeInput.getWidth()/2-errorPopup.getWidth()/2, tfCodeInput.getHeight()/2);
      }
      else
      {
        ImportDraftsPopup draftUI = new ImportDraftsPopup(getParentFrame(), draft,
          (maintainer, reviewer, approver) -> {
          // The dashboard is updated only if the imported draft also appears in the drafts list,
          // matched by ID. Otherwise the lists stay as they are until the next model event.
          listDrafts.getElements().stream()
              .filter(ref -> draft.getId() == ref.getID())
              .findAny()
              .ifPresent(ref -> {
                listDrafts.removeElement(ref);
                MTUserHeader currentUser = getModel().getStore().getCurrentUser();
                maintainer.ifPresent(m -> {
                  if (Objects.equals(m, currentUser))
                  {
                    listMaintenance.addElement(ref);
                    listMeMaintainer.addElement(ref);
                  }
                });
                if (reviewer.isPresent() && Objects.equals(reviewer.get(), currentUser))
                {
                  listMeApprover.addElement(ref);
                }
                else if (approver.isPresent() && Objects.equals(approver.get(), currentUser))
                {
                  listMeApprover.addElement(ref);
                }
          });
        });
        draftUI.setLocationRelativeTo(getParentFrame());
        draftUI.setVisible(true);
      }
      // The input slides back after both the error popup and the import dialog. The dialog's
      // setVisible returns first if it is non-modal.
      hideCodeInput();
    }).done();
  }
  
  private Action createLogoutAction()
  {
    Action action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Guarded so that a click while already disconnected starts no second logout.
        if (getModel().isConnected())
          logout();
      }
    };
    action.putValue(AbstractAction.NAME, getLangBundle().getString(
        "galvovan.repository.viewer.menu.logout"));
    action.putValue(AbstractAction.SHORT_DESCRIPTION, action.getValue(
        AbstractAction.NAME));
    action.putValue(AbstractAction.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/log_out.png")));
    
    action.setEnabled(getModel().isConnected());
    // Every change of the connected property refreshes all action states. This includes this
    // action, which is disabled while disconnected.
    getModel().addPropertyChangeListener("connected", evt -> {
      updateActions(getSelection());
    });
    
    return action;
  }
  
  /**
   * Tracks whether the users view is toggled on. setCurrentView resets it whenever another view is
   * shown.
   */
  private boolean usersOn = false;
  private Action createUsersAction()
  {
    MTStore store = ExtensionFramework.getStore();
    Action action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Users who can manage users in any repository toggle the users view. Everyone else gets a
        // modal change-my-password dialog, and the view does not change.
        if (store.getCurrentUser().hasPrivilegesInAnyRepository(RepositoryPrivilege.MANAGE_USERS))
        {
          usersOn = !usersOn;
          putValue(SELECTED_KEY, usersOn ? true : false);
          if ("users".equals(getCurrentView()))
            switchToRepoTree();
          else if (getModel().isConnected())
          {
            // The user list is reloaded each time the view is opened, so it reflects the server's
            // current users.
            usersPanel.load();
            setCurrentView("users");
          }
        }
        else
        {
          ChangeMyPasswordEditor editor = new ChangeMyPasswordEditor(getParentFrame(), true, store);
          editor.setLocationRelativeTo(getParentFrame());
          editor.setVisible(true);          
        }
      }
    };
    action.putValue(AbstractAction.NAME, 
        getLangBundle().getString("galvovan.repository.viewer.menu.globalUsers"));
    action.putValue(AbstractAction.SHORT_DESCRIPTION, action.getValue(
        AbstractAction.NAME));
    action.putValue(AbstractAction.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/users.png")));
    return action;
  }
  
  private void showCodeInput()
  {
    // Clears any earlier code so the hint text shows again, then slides the label out by its own
    // width. With a 120-pixel label, the panel moves from 0 to -120.
    tfCodeInput.setText("");
    showInputAnimation.start(0, -lblCodeInput.getWidth(), 250);
    tfCodeInput.requestFocusInWindow();
  }
  
  private void hideCodeInput()
  {
    // Starts the slide-back only when the panel is offset and the show animation has finished.
    // This avoids running both animations on the same panel at once and ignores calls while
    // already at rest.
    if (!showInputAnimation.isRunning() && transX != 0)
    {
      hideInputAnimation.start(-lblCodeInput.getWidth(), 0, 250);
    }
  }
  
  private Action createShowRepoNameAction()
  {
    Action action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Only the flag changes. Repainting the five lists makes each row be re-rendered through
        // stringifyModelReference with the new setting.
        showRepoNamesInDashboard = !showRepoNamesInDashboard;
        putValue(SELECTED_KEY, showRepoNamesInDashboard ? true : false);
        listMeApprover.repaint();
        listMeMaintainer.repaint();
        listApprove.repaint();
        listMaintenance.repaint();
        listDrafts.repaint();
      }
    };
    action.putValue(AbstractAction.NAME,
          getLangBundle().getString("ServerRepositorySourceView.showRepositoryNamesInDashboardAction"));
    action.putValue(AbstractAction.SHORT_DESCRIPTION,
          action.getValue(AbstractAction.NAME));
    action.putValue(AbstractAction.SMALL_ICON,
          new HiDpiIcon(URLS.createURL("icon:t24/location_pin.png")));
    action.putValue(Action.SELECTED_KEY, showRepoNamesInDashboard ? true : false);
    
    return action;
  }
  
  private Action createShowModelCountAction()
  {
    Action action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // The toggle state lives in the model, and the button's selected state is re-read from it
        // afterwards so the two cannot drift apart.
        getModel().setShowModelCount(!getModel().isShowModelCount(), true);
        putValue(SELECTED_KEY, getModel().isShowModelCount());
      }
    };
    action.putValue(AbstractAction.NAME,
        getLangBundle().getString("ServerRepositorySourceView.showModelCountAction"));
    action.putValue(AbstractAction.SHORT_DESCRIPTION,
        action.getValue(AbstractAction.NAME));
    action.putValue(AbstractAction.SMALL_ICON,
        new HiDpiIcon(URLS.createURL("icon:t24/odometer.png")));
    action.putValue(Action.SELECTED_KEY, getModel().isShowModelCount());
    
    return action;
  }
  
  /**
   * Tracks whether the dashboard toggle is on. It is read by updateActions and reset by
   * setCurrentView and logout.
   */
  private boolean dashboardOn = false;
  private Action createDashboardAction()
  {
    Action action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // The layout is rebuilt on every press. Users who can accept drafts get three columns with
        // the drafts list spanning both rows, and everyone else gets two columns plus a fixed
        // 30-pixel row for the code input panel.
        dashboard.removeAll();
        MTStore store = getModel().getStore();
        if (store.getCurrentUser().hasServerPrivileges(ServerPrivilege.ACCEPT_DRAFTS))
        {
          dashboard.setLayout(
            new MigLayout("fill, ins 5 5 5 5", "10[fill]10[fill]10[fill]10", "[fill]10[fill]10"));
          dashboard.add(listDrafts, "cell 0 0, span 1 2");
          dashboard.add(listMaintenance, "cell 1 0");
          dashboard.add(listApprove, "cell 2 0");
          dashboard.add(listMeMaintainer, "cell 1 1");
          dashboard.add(listMeApprover, "cell 2 1");
        }
        else
        {
          dashboard.setLayout(
            new MigLayout("fill, ins 5 5 5 5", "10[fill]10[fill]10", "[fill]10[fill]10[30!]10"));
          dashboard.add(listMaintenance, "cell 0 0");
          dashboard.add(listApprove, "cell 1 0");
          dashboard.add(listMeMaintainer, "cell 0 1");
          dashboard.add(listMeApprover, "cell 1 1");
          dashboard.add(draftByCodePanel, "cell 0 2, span 2 0, h 30!");
        }
        
        // The flag flips on every press, while the view only moves to the dashboard when the user
        // is connected. A disconnected press can therefore leave dashboardOn set without showing
        // the dashboard.
        dashboardOn = !dashboardOn;
        putValue(SELECTED_KEY, dashboardOn ? true : false);
        showRepoNameDashboard.setEnabled(dashboardOn && getModel().isConnected());
        
        // Pressing while the dashboard is showing returns to the tree, or to the login form when
        // disconnected.
        if ("dashboard".equals(getCurrentView()))
          switchToRepoTree();
        else if (getModel().isConnected())
        {
          setCurrentView("dashboard");
        }
      }
    };
    action.putValue(AbstractAction.NAME, getLangBundle().getString(
        "galvovan.repository.viewer.menu.dashboard"));
    action.putValue(AbstractAction.SHORT_DESCRIPTION, action.getValue(
        AbstractAction.NAME));
    action.putValue(AbstractAction.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/window_dialog.png")));
    action.putValue(Action.SELECTED_KEY, dashboardOn ? true : false);
    
    return action;
  }
  
  private void updateActions(Selection selection)
  {
    // Does nothing while the view is inactive. activate calls this again once it has finished, so
    // the states catch up then.
    if (isActive())
    {
      boolean isRepoView = "tree".equals(getCurrentView());
      boolean admin = false;
      boolean canCreateRepositories = false;
      MTUser user = getModel().getStore().getCurrentUser();
      // Treated as disconnected when there is no current user. admin and canCreateRepositories
      // stay false in that case, which also disables the folder and template actions below.
      boolean connected = getModel().isConnected() && user != null;
      
      if (connected)
      {
        admin = user.isAdmin();
        canCreateRepositories = 
            admin || user.hasServerPrivileges(ServerPrivilege.MANAGE_REPOSITORIES);
      }

      usersAction.setEnabled(connected);
      logoutAction.setEnabled(connected);
      dashboardAction.setEnabled(connected);
      showRepoNameDashboard.setEnabled(dashboardOn && connected);
      // The model-count toggle is disabled while the dashboard is on, and the repository-name
      // toggle only while it is off.
      showModelCountAction.setEnabled(!dashboardOn && connected);
      
      getActions().getAction(ActionID.NEW_REPOSITORY).setEnabled(
          isRepoView &&
          (admin || canCreateRepositories) &&
          connected);
      // Refresh stays available on the dashboard as well as in the tree, but not on the login or
      // users views.
      getActions().getAction(ActionID.REFRESH).setEnabled(
          (dashboardOn || isRepoView) && connected);
      getActions().getAction(ActionID.OPEN_REPOSITORY).setEnabled(
          isRepoView && 
          selection.isSingleRepository() &&
          connected &&
          selection.isOnline());
      getActions().getAction(ActionID.RENAME_REPOSITORY).setEnabled(
          isRepoView && 
          selection.isSingleRepository() &&
          canEditRepositories(selection.getRepositories(), user) &&
          selection.isOnline());
      getActions().getAction(ActionID.REMOVE_REPOSITORIES).setEnabled(
          isRepoView && 
          selection.isRepositories() &&
          canEditRepositories(selection.getRepositories(), user) &&
          selection.isOnline());
      getActions().getAction(ActionID.CONVERT_TO_TEMPLATE).setEnabled(
          isRepoView && 
          selection.isRepositories() &&
          admin &&
          selection.isOnline());
      getActions().getAction(ActionID.CONVERT_TO_REPOSITORY).setEnabled(
          isRepoView && 
          selection.isRepositories() &&
          admin &&
          selection.isOnline());
      getActions().getAction(ActionID.WORKSPACES).setEnabled(
          isRepoView && 
          selection.isSingleRepository() &&
          connected &&
          selection.isOnline());
      
      // New folder needs folders shown and either a single folder or nothing selected. An empty
      // selection creates the folder at the top level.
      getActions().getAction(ActionID.NEW_FOLDER).setEnabled(
          isRepoView && admin && getModel().isShowFolders() &&
          (selection.isSingleFolder() || selection.isEmpty()));
      // The root folder can never be renamed or removed, so these two actions need a single
      // non-root folder and an admin.
      boolean isNonRootFolder =
          admin && selection.isSingleFolder() && 
          !selection.getFolders().get(0).getFolder().isRoot();
      getActions().getAction(ActionID.RENAME_FOLDER).setEnabled(
          isRepoView && isNonRootFolder);
      getActions().getAction(ActionID.REMOVE_FOLDER).setEnabled(
          isRepoView && isNonRootFolder);
      
      getActions().getAction(ActionID.TOGGLE_FOLDERS).setEnabled( 
          isRepoView && connected);
      getActions().getAction(ActionID.TOGGLE_FOLDERS).putValue(
          Action.SELECTED_KEY, getModel().isShowFolders() ? true : false);
    }
  }
  
  /**
   * Returns to the tree when connected, or to the login form otherwise. setCurrentView then clears
   * the dashboard and users toggles.
   */
  void switchToRepoTree()
  {
    showRepoNameDashboard.setEnabled(dashboardOn && getModel().isConnected());
    dashboardAction.putValue(Action.SELECTED_KEY, Boolean.FALSE);
    setCurrentView(getModel().isConnected() ? "tree" : "login");
  }
  
  /**
   * Admins may edit any repositories. Holders of the manage-repositories privilege may edit only
   * when every selected repository is a server repository they own, and any other kind of
   * repository refuses. For example, with two selected, one owned by someone else, the result is
   * false.
   */
  private boolean canEditRepositories(List<RepositoryNode> repositories, MTUser user)
  {
    if (!getModel().isConnected() || user == null)
      return false;
    
    if (user.isAdmin())
      return true;
    
    if (user.hasServerPrivileges(ServerPrivilege.MANAGE_REPOSITORIES))
    {
      boolean canRemove = true;
      // With an empty list the loop does not run, so a privileged non-admin gets true.
      for (RepositoryNode node : repositories)
      {
        if (node.getRepository() instanceof MTServerRepositoryConnection)
        {
          String owner = ((MTServerRepositoryConnection) node.getRepository()).getOwner();
          if (!user.getUserName().equals(owner))
          {
            canRemove = false;
            break;
          }
        }
        else
        {
          canRemove = false;
          break;
        }
      }
      return canRemove;
    }
    else return false;
  }
  
  private void login(Server server)
  {
    if (server != null)
    {
      // Credentials are read on the event thread before the worker starts, so the background login
      // sees fixed values.
      final String username = server.getUsername();
      final String password = server.getPassword();
      new SwingWorker<LoginResult, Void>()
      {
        @Override
        protected LoginResult doInBackground() throws Exception
        {
          return getModel().login(username, password);
        }
        
        @Override
        protected void done()
        {
          // Starts as an unknown-exception result so the login panel still receives an outcome
          // when get() throws.
          LoginResult result = new LoginResult(LoginResult.Message.UNKNOWN_EXCEPTION);
          try
          {
            result = get();
            if (result.getMessage() == LoginResult.Message.LOGGED_ON)
            {
              // The tree is shown first and the data reload follows, so the tree appears while the
              // model reloads.
              setCurrentView("tree");
              getModel().reload();
            }
            else
            {
              // A failed login drops any pending open or creation request, so a later activation
              // does not act on it.
              openOnActivate = null;
              createOnActivate = false;
            }
          }
          catch (Exception ex)
          {
            openOnActivate = null;
            createOnActivate = false;
            throw new RuntimeException(ex);
          }
          finally
          {
            loginPanel.setLoginResult(result);
          }
        }
      }.execute();
    }
  }
  
  private void logout()
  {
    (new SwingWorker<Void, Void>()
    {
      
      @Override
      protected Void doInBackground() throws Exception
      {
        getModel().logout();
        return null;
      }
      
      @Override
      protected void done()
      {
        try
        {
          get();
        }
        catch (Exception ex)
        {
          throw new RuntimeException(ex);
        }
        finally
        {
          // The reset runs even when logout failed. The dashboard toggle and all five lists are
          // emptied, and the login form is shown, so no data from the old session stays on screen.
          dashboardOn = false;
          listDrafts.clear();
          listMaintenance.clear();
          listApprove.clear();
          listMeMaintainer.clear();
          listMeApprover.clear();
          setCurrentView("login");
        }
      }
    }).execute();
  }
}
