/*
 * Boots an embedded OSGi framework, taken from the first FrameworkFactory found by ServiceLoader
 * and configured from the felix.properties resource plus computed paths, and offers static helpers
 * for looking up services and bundles in it. A single static instance holds the framework and the
 * bundles installed directly from the lib folder. start must succeed before the other helpers are
 * used; most of them throw IllegalStateException unless the framework is ACTIVE. start reports
 * progress through a StartProgress callback. It installs the hook and file-installer bundles,
 * registers built-in services and starts the framework. It then blocks until a fixed set of
 * services is registered and a prioritized list of bundles has started. close stops the framework
 * and clears the instance so that start may run again.
 */
package se.pelrabex.extender;

import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;
import galvovan.ApplicationSettingsService;
import galvovan.cli.ExportAllTask;
import galvovan.publish.MTPublishService;
import galvovan.publish.PublicationNotifierActions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.felix.cm.impl.Activator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.fop.FOPBundleActivator;
import se.pelrabex.extender.imageexport.EMFImageExporter;
import se.pelrabex.extender.imageexport.EPSImageExporter;
import se.pelrabex.extender.imageexport.PNGImageExporter;
import se.pelrabex.extender.imageexport.SVGImageExporter;
import se.pelrabex.extender.publish.profile.RepositoryPublishProfileLocatorActivator;
import se.pelrabex.extender.services.ConfigStoreImpl;
import se.pelrabex.extender.services.DocumentServiceListener;
import se.pelrabex.extender.services.SidebarListener;
import se.pelrabex.extender.xml.XMLBundleActivator;
import se.pelrabex.extensions.actions.CommandLineTask;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.drawable.DrawableSetting;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.net.Authenticator;
import se.pelrabex.extensions.publish.DefaultPublishService;
import se.pelrabex.extensions.publish.PublishActions;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.mt.gui.DrawableIconFactoryImpl;
import se.pelrabex.mt.proxy.ProxySetup;
import se.pelrabex.mt.shell.modeling.impl.decorators.PrefixDecorator;
import se.pelrabex.mt.shell.widgets.WidgetFactoryImpl;

/**
 * This class represents the extension facility
 *
 */
public class ExtensionFramework {

	public final static String CLIENT_PLUGIN_UUID = "42f2725c-f7e5-41ff-aca7-46abc094862a";

	/**
	 * EXT is the "ext" folder under the directory named by the 2c8.appdata.local property, and
	 * MODULES is the "modules" folder under the working directory. getInstalledPlugins and
	 * getInstalledModules classify bundles by comparing their file's parent folder with MODULES.
	 */
	private final File EXT;
	private final File MODULES;

	/** Holds the Felix instance */
	private Framework osgi = null;

	/**
	 * Bundles that start installs itself from the lib folder. They are started with the other
	 * system work and are left out of both the plugin and the module listings.
	 */
	private final List<Bundle> systemBundles = Collections.synchronizedList(new ArrayList<>());

	/** Handle to instance of this. */
	private static ExtensionFramework extensionFramework;

	/**
	 * Constructor. Sets required system properties for the framework.
	 */
	private ExtensionFramework() {
		// System.getProperty returns null when the property is unset, and new File(null) throws
		// NullPointerException, so 2c8.appdata.local must be set before start is called.
		File local=new File(System.getProperty("2c8.appdata.local"));
		EXT=new File(local,"ext");
		MODULES=new File(System.getProperty("user.dir")+"/modules");
		// loadProperties reads these two properties back. It uses them to build the file
		// installer's watched folders and to detect a changed modules path.
		System.setProperty("2c8.ext", EXT.getAbsolutePath());
		System.setProperty("2c8.modules", MODULES.getAbsolutePath());
	}	
	
	/**
	 * Only the instance that is still registered closes the framework, so a stale instance being
	 * collected does not stop a newer framework.
	 */
	@Override
	public void finalize(){
		try {
			super.finalize();
		} catch (Throwable ex) {
			Logger.getLogger(ExtensionFramework.class.getName()).log(Level.WARNING, "", ex);
		}
		if (extensionFramework == this) {
			close();
		}
	}
	
	/**
	 * Remove listener.
	 *
	 * @param l listener to remove
	 */
	public static void removeBundleListener(BundleListener l) {
		// This throws unless the framework is ACTIVE, so listeners cannot be removed while start
		// is still running.
		if (isStarted()) {
			extensionFramework.osgi.getBundleContext().removeBundleListener(l);
		}
		else {
			throw new IllegalStateException("Extension framework not started.");
		}
	}

	/**
	 * Add a bundle listener to the framework.
	 *
	 * This listener will get notified when bundles are installed/started and so
	 * forth.
	 *
	 * @param listener the listener to add.
	 */
	public static void addBundleListener(BundleListener listener) {
		if (isStarted()) {
			extensionFramework.osgi.getBundleContext().addBundleListener(listener);
		}
		else {
			throw new IllegalStateException("Extension framework not started.");
		}
	}

	/**
	 * Checks if the extension framework is currently started.
	 *
	 * @return is started
	 */
	public static boolean isStarted() {
		// Started means the framework bundle is ACTIVE. While start is still running, the instance
		// exists but this returns false, so the public helpers throw during startup.
		if (extensionFramework == null || extensionFramework.osgi == null) {
			return false;
		}
		return (extensionFramework.osgi.getState() == Bundle.ACTIVE);
	}

	/**
	 * Shuts the extension framework down.
	 */
	public synchronized static void close() {
		if (extensionFramework != null) {
			try {
				Logger.getLogger(ExtensionFramework.class.getName()).log(Level.INFO, "Closing extension framework");
				// Framework.stop begins an asynchronous shutdown and is not waited for here. If
				// stop throws, the instance stays set, and later start calls keep failing with
				// "already started".
				extensionFramework.osgi.stop();
				extensionFramework = null;
			} catch (Exception ex) {
				Logger.getLogger(ExtensionFramework.class.getName()).log(Level.WARNING, "Extension framework could not shut down properly.", ex);
			}
		}
	}

	/**
	 * The int values passed to these callbacks are percentages made by cram from the shared
	 * progress counter. installing and starting may also be called from the framework's
	 * bundle-event delivery thread, not only from the thread running start.
	 */
	public static interface StartProgress {

		public void framework(int progress, String message);

		void installing(int progress, String module);

		void starting(int progress, String module);

		void expectedServiceStarted(int progress, String className);

		void waitingForExpectedService(String name);

		void startupFullyCompleted();

	}

	/**
	 * className becomes an objectClass filter for a ServiceTracker, and presentableName is what
	 * progress callbacks and log messages show. waitForServices treats the name "Activation"
	 * specially.
	 */
	public static class ExpectedService {

		public final String className;
		public final String presentableName;

		public ExpectedService(String className, String presentableName) {
			this.className = className;
			this.presentableName = presentableName;
		}

	}

	// Scales value to a percentage of valueHigh; negative values are passed through unchanged.
	private static int cram(int value,int valueHigh) {
		// For example, value 10 with valueHigh 91 gives 10 / 91.0 * 100 = 10.98, truncated to 10.
		double d=valueHigh;
		if(value<0){
			return value;
		}
		return (int)(value/d*100.0);
	}
	/**
	 * Start the extension framework. This starts the OSGi/Felix framework and
	 * all installed bundles contained in the 'ext' and 'modules' folders.
	 */
	public synchronized static void start(String version, boolean startMessenger, StartProgress progress) throws IllegalStateException {
		// A failed start resets the instance to null, so start can be retried after a failure but
		// not after a success without close.
		if (extensionFramework != null) {
			throw new IllegalStateException("Framework already started");
		}

		// These are bundle symbolic names. They are joined into the file installer's prioritized
		// list, and startup is only complete once every one of them has reported STARTED.
		List<String> prioritizedBundles=new ArrayList<>(List.of(
			"common-resource-bundle",
			"activation",
			"mt-data-sources",
			"tpp2",
			"mt-plugin-utils",
			"information-modeling",
			"mt-store",
			"core-drawables",
			"core-models",
			"drawable",
			"measurement",
			"model-tree",
			"modeling-tool-ui",
			"mt-repository-session",
			"renderer",
			"router",
			"tools",
			"xml-serializer"
		));
		// The services are waited for in this order. A tracker is opened for each one before the
		// framework starts, so registrations made during startup are not missed.
		List<ExpectedService> expectedServices=new ArrayList<>(List.of(
			new ExpectedService(Activation.class.getName(), "Activation"),
			new ExpectedService(DataSourceFactory.class.getName(), "Data Source Factory"),
			new ExpectedService(MTConnectionFactory.class.getName(), "Connection Factory"),
			new ExpectedService(MTStore.class.getName(), "Store"),
			new ExpectedService(MTImportService.class.getName(), "Import Service")
		));
		AtomicInteger progressCounter=new AtomicInteger(0);
		// The fixed framework steps add 2+8+8+8+8+16 = 50. Each expected service adds one and each
		// prioritized bundle adds two (installing and starting). With 5 services and 18 bundles
		// this gives 50+5+36 = 91, so finishing every step reaches 100 percent.
		int maxProgress=50+expectedServices.size()+prioritizedBundles.size()*2;
		progress.framework(cram(progressCounter.get(),maxProgress), "Starting extension framework");
		try {
			// The instance must exist before loadProperties, which resolves felix.properties
			// through extensionFramework.getClass().
			extensionFramework = new ExtensionFramework();
			progress.framework(cram(progressCounter.addAndGet(2),maxProgress), "Loading properties");
			// Properties extends Hashtable<Object,Object>, which is why a List of activator
			// objects can be stored in it below.
			Map frameworkProperties = loadProperties(version,startMessenger,prioritizedBundles);

			// System bundle activators, passed to Felix before it is created
			ConfigStoreImpl configStore = new ConfigStoreImpl();
			SidebarListener sl = new SidebarListener();
			DocumentServiceListener dsl = new DocumentServiceListener();
			XMLBundleActivator xml = new XMLBundleActivator();
			DrawableIconFactoryImpl iconFactory = new DrawableIconFactoryImpl();
			WidgetFactoryImpl widgets = new WidgetFactoryImpl();
			RepositoryPublishProfileLocatorActivator profiles = new RepositoryPublishProfileLocatorActivator();
			FOPBundleActivator fop = new FOPBundleActivator();
			Activator osgiConfigurationAdmin = new Activator();
			org.apache.felix.scr.impl.Activator scrActivator = new org.apache.felix.scr.impl.Activator();

			// Felix runs these BundleActivator objects as part of the system bundle, so the
			// services they register are owned by the framework itself. The list is built in this
			// order.
			List list=new ArrayList<>();
			list.add(scrActivator);	// SCR starter
			list.add(configStore);	// Config store service
			list.add(sl);			// Sidebar service publisher
			list.add(dsl);
			list.add(xml);
			list.add(widgets);
			list.add(iconFactory);
			list.add(profiles);
			list.add(fop);
			list.add(osgiConfigurationAdmin);

			frameworkProperties.put("felix.systembundle.activators", list);

			// Load the service provider
			ServiceLoader<FrameworkFactory> factoryLoader = ServiceLoader.load(FrameworkFactory.class);
			Iterator<FrameworkFactory> it = factoryLoader.iterator();
            // A missing framework implementation throws IllegalStateException, which the catch at
            // the end of start handles by resetting the instance.
            if(!it.hasNext()){
                throw new IllegalStateException("Could not find any OSGi framework");
            }
			FrameworkFactory factory = it.next();

			extensionFramework.osgi = factory.newFramework(frameworkProperties);

			progress.framework(cram(progressCounter.addAndGet(8),maxProgress), "Initializing module framework");
			// The bundle context exists only after init. Until start() is called, the framework
			// stays in the STARTING state, so installing bundles and registering services here
			// happen before any file-installed bundle runs.
			extensionFramework.osgi.init();
			BundleContext context = extensionFramework.osgi.getBundleContext();

			LinkedHashMap<ServiceTracker,String> trackers=new LinkedHashMap<>();

			// The LinkedHashMap keeps the expectedServices order for waitForServices. A filter
			// error is rethrown unchecked because the lambda cannot throw a checked exception.
			expectedServices.forEach((expectedService)->{
				try {
					Filter filter = context.createFilter("(objectClass=" +
						expectedService.className +
						")");
					ServiceTracker st = new ServiceTracker(context, filter, null);
					st.open();
					trackers.put(st, expectedService.presentableName);
				} catch (InvalidSyntaxException ex) {
					throw new RuntimeException(ex);
				}
			});

			progress.framework(cram(progressCounter.addAndGet(8),maxProgress), "Module framework initialized (not started)");

			// The hook bundle is installed unless this system property is set to anything other
			// than "true". For example, "false" skips it.
			String useDocumentCache = System.getProperty("se.pelrabex.service.hooks.wiring.DocumentSourceHook.enabled", "true");
			if ("true".equals(useDocumentCache)) {
				File serviceHook = findServiceHookBundle();
				try (InputStream in = new FileInputStream(serviceHook)){
					// The bundle is installed from a stream under a fixed location string rather
					// than a file: URI, and is recorded in systemBundles so the listings leave it
					// out.
					Bundle b = context.installBundle("mt-service-hooks",in);
					extensionFramework.systemBundles.add(b);
				}
				catch (IOException ex) {
					throw new RuntimeException("Failed to start mt-service-hooks", ex);
				}

			}
			File jar = findFileInstallerBundle();
			try (InputStream in = new FileInputStream(jar)){
				Bundle b = context.installBundle("mt-fileinstall",in);
				extensionFramework.systemBundles.add(b);
			}
			catch (IOException ex) {
				throw new RuntimeException("Failed to start mt-fileinstall", ex);
			}

			// Both lib bundles are started only after both are installed. A BundleException here
			// goes to start's catch, which marks the bundle cache invalid and stops the framework.
			for(Bundle b:extensionFramework.systemBundles){
				b.start();
			}
			
			
			progress.framework(cram(progressCounter.addAndGet(8),maxProgress), "Registering embedded services");

			// These services are registered through the framework's own context while it is still
			// starting, so they exist before any bundle from the ext or modules folders is
			// started.
			context.registerService(ModelImageExporter.class, new EMFImageExporter(), null);
			context.registerService(ModelImageExporter.class, new EPSImageExporter(), null);
			context.registerService(ModelImageExporter.class, new PNGImageExporter(), null);
			context.registerService(ModelImageExporter.class, new SVGImageExporter(), null);

			// The prefix decorator is offered only when the application profile enables object
			// identity.
			if (ApplicationProfileDudemeister.instance().isUseObjectIdentity()) {
				context.registerService(ModelDecorator.class, new PrefixDecorator(), null);
			}

			context.registerService(ApplicationSettings.class, new ApplicationSettingsService(), null);
			context.registerService(CommandLineTask.class, new ExportAllTask(), null);
			context.registerService(PublishActions.class, new PublicationNotifierActions(), null);
			context.registerService(DefaultPublishService.class, new MTPublishService(), null);

			Hashtable<String, String> properties = new Hashtable<>();
			// Drawable setting for the core drawables bundle
			String coreDrawables = ApplicationProperties.getProperty("coreDrawables", "mt-core-drawables");
			// Consumers can tell this setting apart only by its "setting" service property. It
			// comes from the coreDrawables application property and defaults to
			// "mt-core-drawables". The anonymous DrawableSetting overrides nothing.
			properties.put("setting", coreDrawables);
			final DrawableSetting setting = new DrawableSetting() {
			};
			context.registerService(DrawableSetting.class, setting, properties);
			// A copy-on-write list lets service events add and remove entries while the JVM's
			// authentication thread streams over it.
			List<Authenticator> authenticators = new CopyOnWriteArrayList<>();
			// This installs a JVM-wide default authenticator. Each registered Authenticator
			// service is asked in list order, with the proxy flag true only for proxy requests,
			// and the first non-empty answer wins. If none answers, the credentials come from
			// ProxySetup.getProxyAuthentication.
			java.net.Authenticator.setDefault(new java.net.Authenticator() {

				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return authenticators.stream().map((auth) -> auth.authenticate(getRequestingURL(), getRequestorType() == java.net.Authenticator.RequestorType.PROXY, getRequestingSite())).filter(userPass -> userPass.isPresent()).findFirst().flatMap((a) -> a).orElseGet(() -> ProxySetup.getProxyAuthentication(getRequestorType(), getRequestingProtocol(), getRequestingHost(), getRequestingPort()));
				}
			});
			try {
				// Only Authenticator services registered or unregistering after this listener is
				// added reach the list. On UNREGISTERING, the service object is fetched again so
				// the same instance can be removed.
				context.addServiceListener((ServiceEvent event) -> {
					if (event.getType() == ServiceEvent.REGISTERED) {
						authenticators.add((Authenticator) context.getService(event.getServiceReference()));
					}
					else if (event.getType() == ServiceEvent.UNREGISTERING) {
						authenticators.remove((Authenticator) context.getService(event.getServiceReference()));
					}
				}, "(objectClass=" + Authenticator.class.getName() + ")");
			}
			catch (InvalidSyntaxException ex) {
				throw new RuntimeException(ex);
			}
			progress.framework(cram(progressCounter.addAndGet(8),maxProgress), "Starting module framework");
			// The logging listeners are added before start() so that every bundle and service
			// event of the startup itself is logged.
			setupEventLogging(context);
			// The FrameworkEvent.STARTED listener is added before start() so the event cannot be
			// missed. await has no timeout, so start blocks until the framework reports STARTED.
			CountDownLatch cdl=new CountDownLatch(1);
			context.addFrameworkListener((event)->{
				if(event.getType()==event.STARTED){
					cdl.countDown();
				}
			});
			extensionFramework.osgi.start();
			cdl.await();
			progress.framework(cram(progressCounter.addAndGet(16),maxProgress), "Module framework started.");
			CountDownLatch modulesStarted=new CountDownLatch(1);
			// The set starts as all prioritized names and shrinks as each one starts. The latch
			// opens when the set is empty.
			Set<String> missingModules=ConcurrentHashMap.newKeySet();
			missingModules.addAll(prioritizedBundles);
			// Installing is reported only for prioritized bundles that have not started yet.
			Consumer<String> onBundleInstalled= (name)->{
				if(missingModules.contains(name)){
					progress.installing(cram(progressCounter.incrementAndGet(),maxProgress), name);
				}
			};
			Consumer<String> onBundleStarted=(name)->{
				// remove returns true only the first time a name is removed, so a bundle seen as
				// started by both the snapshot and an event is reported once. countDown on a latch
				// already at zero has no effect.
				if(missingModules.remove(name)){
					progress.starting(cram(progressCounter.incrementAndGet(),maxProgress), name);
				}
				if(missingModules.isEmpty()){
					modulesStarted.countDown();
				}
			};
			//listener
			context.addBundleListener((BundleEvent evt)->{
				switch(evt.getType()){
					case BundleEvent.INSTALLED:
						onBundleInstalled.accept(evt.getBundle().getSymbolicName());
						break;
					case BundleEvent.STARTED:
						onBundleStarted.accept(evt.getBundle().getSymbolicName());
						break;
					default:
						break;
				}
			});
			//snapshot
			Stream.of(context.getBundles()).forEach((bundle)->{
				switch (bundle.getState()) {
					case Bundle.INSTALLED:
						onBundleInstalled.accept(bundle.getSymbolicName());
						break;
					case Bundle.ACTIVE:
						onBundleInstalled.accept(bundle.getSymbolicName());
						onBundleStarted.accept(bundle.getSymbolicName());
						break;
					default:
						break;
				}
			});
			// This call blocks until every expected service is found, or until the process exits
			// because one is missing.
			waitForServices(trackers,progressCounter,maxProgress,progress,modulesStarted);
		}
		catch(IllegalStateException | BundleException | InterruptedException ex){
			Logger.getLogger(ExtensionFramework.class.getName()).log(Level.INFO, "Could not create extension framework: ", ex);
			markBundleCacheInvalid(ex);
			try {
				if (extensionFramework.osgi != null) {
					extensionFramework.osgi.stop();
					extensionFramework.osgi.waitForStop(0);
				}
			}
			catch (BundleException | InterruptedException stopEx) {
				Logger.getLogger(ExtensionFramework.class.getName()).log(Level.WARNING, "Extension framework could not shut down properly.", stopEx);
			}
			extensionFramework = null;
			throw new IllegalStateException("Could not create extension framework", ex);
		}
	}
	
	private static void setupEventLogging(BundleContext context){
		// The bundle listener is synchronous, so log lines appear in the thread that caused the
		// change and in event order.
		context.addBundleListener((SynchronousBundleListener)(BundleEvent event) ->{
			logBundleEvent(event);
		});
		context.addServiceListener((ServiceEvent event)->{
			logServiceEvent(event);
		});
	}
	
	private static void logServiceEvent(ServiceEvent event){
		// The logged name is the "service-id" property when it is a String, and otherwise the
		// symbolic name of the bundle that registered the service.
		Object serviceId=event.getServiceReference().getProperty("service-id");
		String name=(serviceId instanceof String)?(String)serviceId:event.getServiceReference().getBundle().getSymbolicName();
		String eventName;
		Level logLevel;
		switch (event.getType()) {
			case ServiceEvent.MODIFIED:
				eventName = "modified";
				logLevel = Level.FINE;
				break;
			case ServiceEvent.UNREGISTERING:
				eventName = "unregistered";
				logLevel = Level.FINE;
				break;
			case ServiceEvent.REGISTERED:
				eventName = "registered";
				logLevel = Level.FINE;
				break;
			default:
				eventName = "unknown";
				logLevel = Level.WARNING;
				break;
		}
		// Unrecognized event types are logged at WARNING, while registration changes stay at FINE.
		Logger.getLogger(ExtensionFramework.class.getName()).logp(logLevel, "", "", "Service " + name + " " + eventName);
	}
	
	private static void logBundleEvent(BundleEvent event){
		//Ignore framework events for now.
		if("org.apache.felix.framework".equals(event.getBundle().getSymbolicName())){
			return;
		}
		String eventName;

		Level logLevel;
		switch (event.getType()) {
			case BundleEvent.INSTALLED:
				eventName = "installed";
				logLevel = Level.INFO;
				break;
			case BundleEvent.LAZY_ACTIVATION:
				eventName = "lazy activation";
				logLevel = Level.INFO;
				break;
			case BundleEvent.RESOLVED:
				eventName = "resolved";
				logLevel = Level.FINE;
				break;
			case BundleEvent.STARTED:
				eventName = "started";
				logLevel = Level.INFO;
				break;
			case BundleEvent.STARTING:
				eventName = "starting";
				logLevel = Level.FINE;
				break;
			case BundleEvent.STOPPED:
				eventName = "stopped";
				logLevel = Level.INFO;
				break;
			case BundleEvent.STOPPING:
				eventName = "stopping";
				logLevel = Level.FINE;
				break;
			case BundleEvent.UNINSTALLED:
				eventName = "uninstalled";
				logLevel = Level.INFO;
				break;
			case BundleEvent.UNRESOLVED:
				eventName = "unresolved";
				logLevel = Level.FINE;
				break;
			case BundleEvent.UPDATED:
				eventName = "updated";
				logLevel = Level.INFO;
				break;
			default:
				eventName = "unknown";
				logLevel = Level.WARNING;
				break;
		}
		// INSTALLED, STARTED, STOPPED, UNINSTALLED, UPDATED and LAZY_ACTIVATION are logged at
		// INFO. The transitional and resolution states are logged at FINE.
		Logger.getLogger(ExtensionFramework.class.getName()).logp(logLevel, "", "", "Bundle " + event.getBundle().getSymbolicName() + " " + eventName);
	}
	
	/**
	 * This writes a cache.invalid marker into the bundlecache folder. loadProperties deletes the
	 * marker on the next start and treats its presence as an earlier error. Nothing is written if
	 * the folder does not exist. A null throwable writes a fixed sentence; otherwise the message
	 * and stack trace are written. Write failures are only logged.
	 */
	public static void markBundleCacheInvalid(Throwable t){
		try{
			File localDir = new File(System.getProperty("2c8.appdata.local"));
			File bundleCacheDir=new File(localDir, "bundlecache");
			if(!bundleCacheDir.exists()){
				return;
			}
			Path invalid=bundleCacheDir.toPath().resolve("cache.invalid");
			String output="Bundle cache will be cleared on next startup.";
			if(t!=null){
				StringWriter sw=new StringWriter();
				t.printStackTrace(new PrintWriter(sw));
				output=t.getMessage()+"\n"+sw.toString();
			}
			Files.writeString(invalid, output);
		}
		catch(IOException ex){
			Logger.getLogger(ExtensionFramework.class.getName()).log(Level.INFO, null, ex);
		}
	}
	
	private static File findFileInstallerBundle(){
		Path executionDirectory=Paths.get(System.getProperty("user.dir"),"lib");
		// Depth 1 searches only the top level of user.dir/lib. If several jars match, findAny
		// returns one of them with no defined choice, and no match throws RuntimeException.
		try(Stream<Path> paths=Files.find(executionDirectory, 1, FILE_INSTALLER_PREDICATE)){
			return paths.findAny().orElseThrow(()->new RuntimeException("No mt-fileinstall bundle found")).toFile();
		}
		catch(IOException ex){
			throw new RuntimeException("Failed to find mt-fileinstall bundle",ex);
		}
	}
	
	private static File findServiceHookBundle(){
		Path executionDirectory=Paths.get(System.getProperty("user.dir"),"lib");
		try(Stream<Path> paths=Files.find(executionDirectory, 1, SERVICE_HOOKS_PREDICATE)){
			return paths.findAny().orElseThrow(()->new RuntimeException("No service-hooks bundle found")).toFile();
		}
		catch(IOException ex){
			throw new RuntimeException("Failed to find service-hooks bundle",ex);
		}
	}
	
	private static final BiPredicate<Path, BasicFileAttributes> FILE_INSTALLER_PREDICATE=new BiPredicate<Path, BasicFileAttributes>() {
		@Override
		public boolean test(Path path, BasicFileAttributes attr) {
			String fileName=path.getFileName().toString();
			// matches requires the whole name to fit. For example, "mt-fileinstall-1.2.jar"
			// matches, but "mt-fileinstall.jar" does not, because the hyphen is required.
			return fileName.matches("mt-fileinstall-.*\\.jar");
		}
	};
	private static final BiPredicate<Path, BasicFileAttributes> SERVICE_HOOKS_PREDICATE=new BiPredicate<Path, BasicFileAttributes>() {
		@Override
		public boolean test(Path path, BasicFileAttributes attr) {
			String fileName=path.getFileName().toString();
			// Here ".*" may be empty, so both "service-hooks.jar" and "service-hooks-2.jar" match.
			return fileName.matches("service-hooks.*\\.jar");
		}
	};

	private static void waitForServices(Map<ServiceTracker,String> trackers,AtomicInteger progressCounter,int maxProgress,StartProgress progress,CountDownLatch modulesStarted){
		for (Map.Entry<ServiceTracker,String> tracked : trackers.entrySet()) {
			ServiceTracker st=tracked.getKey();
			String name=tracked.getValue();
			Object service;
			// The timeout is read per service and applies to each service separately. With the
			// default of 90 seconds and five services, the worst case before exiting is five
			// sequential waits. A non-integer value throws NumberFormatException.
			Duration serviceTimeout=Duration.ofSeconds(Integer.parseInt(System.getProperty("se.pelrabex.waitForServicesTimeout","90")));
			try {
				progress.waitingForExpectedService(name);
				service=st.waitForService(serviceTimeout.toMillis());

				if(service==null){
					// The Activation service is waited for without limit, in 10-second rounds. Any
					// other missing service ends the whole JVM with status -1.
					if(name.equals("Activation")){
						while(service==null){
							service=st.waitForService(10000);
						}
					}
					else{
						Logger.getLogger(ExtensionFramework.class.getName()).log(Level.SEVERE, "The required service '"+name+"' is not started after a waiting period of "+serviceTimeout.getSeconds()+"  seconds. Shutting down the application.");
						System.exit(-1);
					}
				}
				else{
					progress.expectedServiceStarted(cram(progressCounter.incrementAndGet(),maxProgress), name);
				}
				// Each tracker is closed after its wait, so the trackers built in start are
				// released here.
				st.close();
			} catch (InterruptedException ex) {
				Logger.getLogger(ExtensionFramework.class.getName()).log(Level.SEVERE, null, ex);
				// An interrupt stops the framework, but the loop still goes on to the remaining
				// trackers.
				close();
			}
		}
		try{
			// The prioritized bundles get at most 30 more seconds, and the await result is
			// ignored. The finally block reports completion whether they all started, timed out or
			// the thread was interrupted.
			modulesStarted.await(30, TimeUnit.SECONDS);
		}
		catch(InterruptedException e){
			
		}
		finally{
			progress.startupFullyCompleted();
		}
	}

	/**
	 * Retrieve the framework context.
	 *
	 * @return bundle context
	 * @throws IllegalStateException if the framework has not been started
	 */
	public static BundleContext getContext() {
		if (isStarted()) {
			return extensionFramework.osgi.getBundleContext();
		}
		else {
			throw new IllegalStateException("Framework not started");
		}
	}

	public static ServiceTracker createServiceTracker(String className) {
		if (isStarted()) {
			BundleContext context = extensionFramework.osgi.getBundleContext();
			// The tracker is returned unopened, so the caller must call open before use and close
			// afterwards.
			return new ServiceTracker(context, className, null);
		}
		else {
			throw new IllegalStateException("Framework not started");
		}
	}

	public static Optional<Object> waitForServices(String className, String componentName, Map<String, String> properties, long timeout) {
		Objects.requireNonNull(className);
		// Unlike the other helpers, this does not check isStarted, so it relies on start having
		// created the framework.
		BundleContext context = extensionFramework.osgi.getBundleContext();
		if (properties == null) {
			properties = new HashMap<>();
		}
		// The caller's map is modified in place: objectClass, and component.name when given, are
		// written into it.
		properties.put("objectClass", className);
		if (componentName != null) {
			properties.put("component.name", componentName);
		}

		// The entries are folded into nested conjunctions. For example, objectClass=X and
		// component.name=C give "(&(objectClass=X)(component.name=C))", and a third entry wraps
		// that again as "(&...(k=v))". Entry order follows HashMap iteration. The combiner is only
		// used by parallel streams.
		String filterString = properties.entrySet().stream().map((entry) -> "(" + entry.getKey() + "=" + entry.getValue() + ")").reduce("", (prev, cur) -> prev.isEmpty() ? cur : "(&" + prev + cur + ")", (a, b) -> a);
		ServiceTracker st;
		try {
			Filter filter = context.createFilter(filterString);
			st = new ServiceTracker(context, filter, null);
		}
		catch (InvalidSyntaxException ex) {
			throw new RuntimeException(ex);
		}

		try {
			st.open();
			st.waitForService(timeout);
			// waitForService returns null on timeout, which becomes an empty Optional. An
			// interrupt also yields empty, and the tracker is always closed.
			return Optional.ofNullable(st.getService());
		}
		catch (InterruptedException e) {
			return Optional.empty();
		}
		finally {
			st.close();
		}
	}

	public static <T> Optional<T> waitForServices(Class<T> serviceClass, String componentName, Map<String, String> properties, long timeout) {
		Optional<Object> serviceOP = waitForServices(serviceClass.getName(), componentName, properties, timeout);
		// A service whose object is not an instance of serviceClass, for example one loaded by
		// another class loader, yields empty rather than failing.
		return serviceOP.filter(serviceClass::isInstance).map(serviceClass::cast);
	}

	@SuppressWarnings("unchecked")
	/**
	 * Retrieves a list of services for a given class target.
	 *
	 * @param <T> Generic type
	 * @param clazz The class to retrieve services for.
	 * @return List of services
	 * @throws IllegalStateException if the framework has not been started
	 */
	public static <T> List<T> getServices(Class<T> clazz) {
		if (isStarted()) {
			BundleContext context = extensionFramework.osgi.getBundleContext();
			List<T> result = new ArrayList<>();
			try {
				// A null filter selects every service under that name, and null comes back when
				// there are none. The OSGi API does not define the array order, so "first" in
				// getService is not ranked. Any exception is logged and the services collected so
				// far are returned.
				ServiceReference[] refs = context.getServiceReferences(clazz.getName(), null);

				if (refs != null) {
					for (ServiceReference ref : refs) {
						result.add((T) context.getService(ref));
					}
				}
			}
			catch (Exception ex) {
				Logger.getLogger(ExtensionFramework.class.getName()).log(Level.WARNING, null, ex);
			}
			return result;
		}
		else {
			throw new IllegalStateException("Framework not started");
		}
	}

	/**
	 * Get the first registered result in a OSGi lookup.
	 *
	 * @param <T> Generic type
	 * @param clazz
	 * @return null if none is found.
	 */
	public static <T> T getService(Class<T> clazz) {
		List<T> list = getServices(clazz);
		return list.isEmpty() ? null : list.get(0);
	}

	public static Object getService(String className, String filter) {
		if (isStarted()) {
			try {
				ServiceReference[] refs = extensionFramework.osgi.getBundleContext().getServiceReferences(className, filter);

				if (refs != null) {
					// Only refs[0] is used when several services match, and a filter syntax error
					// returns null after logging.
					return extensionFramework.osgi.getBundleContext().getService(refs[0]);
				}
				Logger.getLogger(ExtensionFramework.class.getName()).log(Level.WARNING, "No service found: " + className);
				return null;
			}
			catch (InvalidSyntaxException ex) {
				Logger.getLogger(ExtensionFramework.class.getName()).log(Level.WARNING, null, ex);
				return null;
			}
		}
		else {
			throw new IllegalStateException("Framework not started");
		}
	}

	public static List<Bundle> getInstalledPlugins() {
		if (!isStarted()) {
			throw new IllegalStateException("Framework not started");
		}
		else {
			List<Bundle> toRet = new LinkedList<>();
			Bundle[] bundles = extensionFramework.osgi.getBundleContext().getBundles();

			for (Bundle bundle : bundles) {//exclude system bundle
				// Bundle id 0 is the framework's system bundle.
				if (bundle.getBundleId() != 0) {
					try {
						//same location scheme as modules, but not in modules dir. Thus it is a plugin or not a module.
						URI uri = new URI(bundle.getLocation());
						// Only bundles with a file: location count. The lib bundles use plain
						// string locations, which parse with no scheme and are skipped. For
						// example, file:/home/u/ext/foo.jar, whose parent folder is not MODULES,
						// is listed as a plugin.
						if ("file".equals(uri.getScheme())) {
							File location = new File(uri);
							if (!extensionFramework.MODULES.equals(location.getParentFile())) {
								if (!extensionFramework.systemBundles.contains(bundle)) {
									toRet.add(bundle);
								}
							}
						}
					}
					catch (URISyntaxException ex) {
						Logger.getLogger(ExtensionFramework.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
			}
			return toRet;
		}
	}

	public static List<Bundle> getInstalledModules() {
		if (!isStarted()) {
			throw new IllegalStateException("Framework not started");
		}
		else {
			List<Bundle> toRet = new LinkedList<>();
			Bundle[] bundles = extensionFramework.osgi.getBundleContext().getBundles();
			for (Bundle bundle : bundles) {//exclude system bundle
				if (bundle.getBundleId() != 0) {
					try {
						//a module is a bundle whose file lies directly in the modules dir
						if (bundle.getLocation().startsWith("java.util.zip.ZipFile") || extensionFramework.systemBundles.contains(bundle)) {
							continue;
						}
						File location = new File(new java.net.URI(bundle.getLocation()));
						// File.equals compares path strings, so the bundle's parent folder must be
						// spelled exactly like MODULES, which is user.dir plus "/modules".
						if (extensionFramework.MODULES.equals(location.getParentFile())) {
							toRet.add(bundle);
						}
					}
					catch (URISyntaxException ex) {
						Logger.getLogger(ExtensionFramework.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
			}
			return toRet;
		}
	}

	/**
	 * Registers a service to the OSGi framework.
	 *
	 * @param interfaceName
	 * @param implementation
	 * @param properties
	 * @return the service registration
	 * @throws IllegalStateException in case the OSGi framework hasn't been
	 * started (yet)
	 */
	public static ServiceRegistration registerService(String interfaceName, Object implementation, Dictionary properties) {
		if (!isStarted()) {
			throw new IllegalStateException("Framework not started");
		}
		else {
			// The registration is made through the framework's own context, so the service belongs
			// to the system bundle rather than to the caller's bundle.
			return extensionFramework.osgi.getBundleContext().registerService(interfaceName, implementation, properties);
		}
	}

	public static MTStore getStore() {
		// If several stores are registered, the one returned is whichever reference
		// getService(String, String) sees first.
		MTStore store = (MTStore) getService(MTStore.class.getName(), null);
		if (store == null) {
			throw new IllegalStateException("No MTStore has been registered with the extension framework.");
		}
		return store;
	}

	/**
	 *
	 * @return OSGi configuration properties
	 */
	private static Properties loadProperties(String version,boolean startMessenger,List<String> prioritizedBundles) {
		InputStream propertyStream = null;

		try {
			// Read OSGi configuration properties
			URL url = extensionFramework.getClass().getResource("/felix.properties");
			URLConnection connection = url.openConnection();
			propertyStream = connection.getInputStream();

			Properties properties = new Properties();
			properties.load(propertyStream);
			//Add packages defined by MT.
			addApiPackages(properties);

			boolean alwaysClearBundlecache=true;

			File localDir = new File(System.getProperty("2c8.appdata.local"));
			File bundleCacheDir=new File(localDir, "bundlecache");
			if(!bundleCacheDir.exists()){
				bundleCacheDir.mkdirs();
			}
			// The invalid-cache marker is deleted on every start. Its presence is remembered as
			// previousErrors.
			boolean previousErrors=Files.deleteIfExists(bundleCacheDir.toPath().resolve("cache.invalid"));
			//Configure modules folder
			String previousModules = ApplicationProperties.getProperty("framework.modulesPath");
			String currentModules = System.getProperty("2c8.modules");
			// Because alwaysClearBundlecache is true, this branch runs on every start. It sets the
			// "onFirstInit" clean policy, so the bundle storage is emptied when the framework is
			// first initialized, and stores the current modules path.
			if (alwaysClearBundlecache || previousErrors || !currentModules.equals(previousModules)) {
				properties.put("org.osgi.framework.storage.clean", "onFirstInit"); //clean storage
				ApplicationProperties.setProperty("framework.modulesPath", currentModules);
				ApplicationProperties.storeProperties();
			}

			// The bundle cache lives in the same bundlecache folder where markBundleCacheInvalid
			// writes its marker.
			properties.put("org.osgi.framework.storage",  bundleCacheDir.getCanonicalPath());


			
			// For felix configuration
			File roamingDir = new File(System.getProperty("2c8.appdata.roaming"));
			File configDir = new File(roamingDir, "felix-config");
			if(!configDir.exists()){
				configDir.mkdirs();
			}
			properties.put("felix.cm.dir", configDir.getCanonicalPath());
			properties.put("org.osgi.framework.bootdelegation", "org.jvnet.substance.swingx, org.jdesktop.swingx.plaf, org.jdesktop.swingx, org.netbeans.lib.profiler.server, org.netbeans.lib.profiler.server.*, se.pelrabex.mt.ui.tabs.nicetabs");
			// "app" makes the application class loader the parent for bundle class loading.
			properties.put("org.osgi.framework.bundle.parent", "app");
			// Unless startMessenger is set, the file installer filter excludes Messenger bundles.
			if (!startMessenger) {
				// The negative lookahead rejects names starting with "Messenger". For example,
				// "Messenger-core.jar" is skipped and "tools.jar" is installed.
				properties.put("felix.fileinstall.filter", "(?!Messenger.*)(.*)");
			}
			// The poll interval of 2000 milliseconds is given both as a framework property and as
			// a JVM system property.
			properties.put("felix.fileinstall.poll", "2000");
			
			System.setProperty("felix.fileinstall.poll", "2000");
			// Folders watched by the file installer: the ext and modules folders
			properties.put("felix.fileinstall.dir", System.getProperty("2c8.ext") + "," + System.getProperty("2c8.modules"));
			// The value looks like "common-resource-bundle;activation;...", with names kept in
			// list order.
			properties.put("felix.fileinstall.prioritized",prioritizedBundles.stream().collect(Collectors.joining(";")));
			return properties;
		}
		catch (IOException ex) {
			// The rethrown IllegalStateException is caught by start's failure handling.
			throw new IllegalStateException("Could not find default OSGi properties or could not open the stream",ex);
		}
		finally {
			// Close stream
			closeStream(propertyStream, "Error while closing OSGi property stream.");
		}
	}

	/**
	 * A failure while closing is only logged, so it never hides the result or the exception of the
	 * caller.
	 */
	private static void closeStream(InputStream stream, String msgOnError) {
		if (stream != null) {
			try {
				stream.close();
			}
			catch (IOException ex) {
				Logger.getLogger(ExtensionFramework.class.getName()).log(Level.SEVERE, msgOnError, ex);
			}
		}
	}

	/**
	 * Each entry from api-packages.properties is prefixed to the value already in
	 * felix.properties. For example, a.b=1.0 with an existing "x.y" gives "a.b; version=1.0, x.y".
	 * Entries follow Hashtable iteration order, not file order, and the existing value is expected
	 * to be present.
	 */
	private static void addApiPackages(Properties props) throws IOException {
		String propName = "org.osgi.framework.system.packages.extra";
		String current = props.getProperty(propName);
		StringBuilder sb = new StringBuilder();
		Properties apiProps = new Properties();
		try (InputStream in = ExtensionFramework.class.getResourceAsStream("/api-packages.properties")) {
			apiProps.load(in);
		}

		for (Map.Entry entry : apiProps.entrySet()) {
			String pkg = entry.getKey().toString();
			String version = entry.getValue().toString();
			sb.append(pkg).append("; ").append("version=").append(version).append(", ");
		}

		String newValue = sb.toString() + current;
		props.setProperty(propName, newValue);
	}
}
