/*
 * Runs a game's lifecycle. The constructor prepares the settings and their provider. start() or
 * startDirectly() parses arguments, sets up keepalives and queues loading steps for settings,
 * localizations, important assets and other assets, each followed by its callback. Any unhandled
 * error goes to onError(), which logs it, shuts down and calls onFatalError(). shutDown() marks
 * the game stopped, cancels loading and runs the shutdown callbacks. It then waits for any
 * settings save in progress before releasing the keepalives.
 */
package com.bellavio.iogame;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.JVMKeeper;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.TaskSourceBase;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.async.VTaskSource;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.async.dispatcher.EDTDispatcher;
import com.bellavio.helpers.awt.ImageCollection;
import com.bellavio.helpers.awt.MiscImg;
import com.bellavio.helpers.binding.BoolObservable;
import com.bellavio.helpers.datasource.Resource;
import com.bellavio.helpers.game.UpdateChecker;
import com.bellavio.helpers.localizer.Language;
import com.bellavio.helpers.localizer.LocalizationParser;
import com.bellavio.helpers.localizer.Localizer;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.iogame.assets.IAsset;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.ImageIcon;

public abstract class Game<S extends GameSettings> {
	private List<IAsset> assets = new ArrayList<>();
	private boolean developer;
	private boolean errorAfterStoppedReported = false;
	private IDisposable jvmKeepalive;
	private VTask lastLoader;
	private VTask shutDowner;
	private Task<UpdateChecker.Result> updateCheckerTask;

	/**
	 * createSettings() runs during field initialization, before the constructor body and before
	 * subclass fields exist, so an override must not read subclass state.
	 */
	public final S Settings = createSettings();
	private ISettingsProvider _settingsProvider;

	private final Object logLock = new Object();

	public final Localizer Localizer;
	private final VTaskSource shutdownStarted = new VTaskSource();
	public final VTask ShutdownStarted = shutdownStarted.getTask();
	private final VTaskSource shutdownDone = new VTaskSource();
	private final LinkedList<Runnable> _runOnShutdown = new LinkedList<>();

	public final VTask ShutdownDone = shutdownDone.getTask();

	public ISettingsProvider getSettingsProvider() {
		return _settingsProvider;
	}

	protected ISettingsProvider createSettingsProvider(File gameFolder) throws IOException {
		return new PropDBSettingsProvider(gameFolder);
	}

	private volatile boolean stopped = false;

	public boolean isStopped() {
		return stopped;
	}

	protected Game() {
		this(new Localizer("english"));
	}

	protected Game(Localizer localizer) {
		// The callbacks are copied and the list is cleared before any of them runs, so the loop
		// works on a fixed snapshot.
		ShutdownStarted.await(() -> {
			Runnable[] callbacks = _runOnShutdown.toArray(new Runnable[_runOnShutdown.size()]);
			_runOnShutdown.clear();
			for (Runnable callback : callbacks)
				callback.run();
		});

		Localizer = localizer;
		Misc.setSystemOutToUtf8(true);

		try {
			// Setup runs in three steps: the settings get the version and name, then their path is
			// used to create the provider, and then the provider is handed back. An IOException is
			// rethrown unchecked.
			Settings.init(getVersion(), getName());
			_settingsProvider = createSettingsProvider(Settings.getSettingsPath());
			Settings.init(_settingsProvider);
		} catch (IOException e) {
			throw new WrapException(e);
		}
	}

	public Dispatcher start(String[] args) {
		parseArguments(Arrays.asList(args));

		Dispatcher dispatcher = createDispatcher();
		// doStart runs through the dispatcher, so Dispatcher.getForCurrentThread() inside it
		// resolves to this dispatcher.
		dispatcher.dispatch(this::doStart);
		return dispatcher;
	}

	public void startDirectly(String[] args) {
		parseArguments(Arrays.asList(args));
		// Runs on the calling thread and uses whatever dispatcher belongs to that thread.
		doStart();
	}

	protected boolean useLFAndAA() {
		return true;
	}

	protected boolean mustLoadSettingsFirst() {
		return false;
	}

	private void doStart() {
		Dispatcher dispatcher = Dispatcher.getForCurrentThread();

		boolean mustLoadSettingsFirst = mustLoadSettingsFirst();
		// When settings must come first, they load synchronously before the look and feel and
		// keepalives are set up. Otherwise they become the first queued loading step.
		if (mustLoadSettingsFirst) {
			initSettings();
			Settings.load();
			onSettingsLoaded();
		}

		ArrayList<IDisposable> keepAlives = new ArrayList<>();
		// Only the EDT dispatcher needs a display. A headless environment fails immediately here,
		// before any Swing setup.
		if (dispatcher instanceof EDTDispatcher) {
			if (GraphicsEnvironment.isHeadless()) {
				throw new RuntimeException("Cannot launch in a headless environment");
			}
			if (useLFAndAA()) {
				MiscAWT.setSystemLookAndFeel();
			}
			keepAlives.add(MiscAWT.createEDTKeepalive());
		}
		dispatcher.setMainUnhandledExceptionHandler(this::onError);

		keepAlives.add(JVMKeeper.createThread());
		keepAlives.add(dispatcher.createKeepAliveToken());
		keepAlives.trimToSize();
		// All keepalives are bundled into one disposable, which shutDown releases once the
		// shutdown task finishes.
		this.jvmKeepalive = () -> keepAlives.forEach(IDisposable::dispose);

		if (!mustLoadSettingsFirst) {
			initSettings();
		}

		initialize();
		postInitialize();

		// Suppliers delay creating each step's task until Async.forEach asks for it. The order is
		// settings (unless already loaded), localizations (if enabled), important assets, then
		// remaining assets.
		List<Supplier<VTask>> loadOrder = new ArrayList<>();

		if (!mustLoadSettingsFirst) {
			loadOrder.add(() -> VTask.runAsync(Settings::load).awaitAndContinue(this::onSettingsLoaded));
		}

		if (shouldLoadLocalizations()) {
			loadOrder.add(() -> this.loadLocalizationsAsync().awaitAndContinue(this::onLocalizationsLoaded));
		}

		loadOrder.add(() -> this.loadImportantAssetsAsync().awaitAndContinue(this::onImportantLoaded));
		loadOrder.add(() -> this.loadAssetsAsync().awaitAndContinue(this::onLoaded));

		lastLoader = Async.forEach(loadOrder, Supplier::get);
		// Cleared on completion, so onStop() only cancels a chain that is still running.
		lastLoader.await(() -> lastLoader = null);
	}

	protected boolean skipLoadMedia() {
		return false;
	}

	protected boolean shouldLoadLocalizations() {
		return true;
	}

	protected void initSettings() {
		Settings.ErrorHandler = this::onError;
	}

	protected void initialize() {
	}

	protected void postInitialize() {
	}

	protected void onSettingsLoaded() {
		MiscAWT.setOpenGL(Settings.ForceOpenGL);
		if (shouldCheckForUpdates()) {
			UpdateCheckerInfo updateCheckerInfo = getUpdateCheckerInfo();
			if (updateCheckerInfo != null) {
				// Only starts a check when a subclass supplies the info; the default null skips
				// it. The task is examined later in onLoaded().
				updateCheckerTask = UpdateChecker.checkForUpdatesAsync(updateCheckerInfo.Url, updateCheckerInfo.Signature, getVersion());
			}
		}
	}

	/**
	 * Holds the URL and signature that are passed to UpdateChecker together with the game version.
	 */
	public final static class UpdateCheckerInfo {
		public final String Url;
		public final String Signature;

		public UpdateCheckerInfo(String url, String signature) {
			this.Url = Misc.notNull(url);
			this.Signature = Misc.notNull(signature);
		}
	}

	protected VTask loadLocalizationsAsync() {
		LocalizationParser localizationParser = new LocalizationParser(Localizer);
		addLocalizationPaths(localizationParser);
		return localizationParser.loadTextsAsync().awaitAndContinue(WrapException::throwIfNotNull);
	}

	protected void addLocalizationPaths(LocalizationParser parser) {
		parser.addTextsJSON(new Resource("/res/ioengine/text/"), "languages_base.json");
		// The asset list is set to null here, so assets must be added before localization paths
		// are collected, and later addAsset() calls throw IllegalStateException.
		List<IAsset> allAssets = assets;
		assets = null;
		for (IAsset asset : allAssets) {
			asset.addLocalizationPaths(parser);
		}
	}

	protected void onLocalizationsLoaded() {
		String languageName = Settings.Language;
		// An empty or unknown stored language falls back to the system language.
		Language language = Misc.isNullOrEmpty(languageName) ? null : Localizer.tryGetLanguage(languageName);

		if (language == null)
			Localizer.setDefaultLanguageBySystemLanguage();
		else
			Localizer.setDefaultLanguage(language);
	}

	public void setLanguage(Language language) {
		// Compares by reference, so choosing the current language again skips the settings write.
		if (language == Localizer.DefaultLanguage.get())
			return;

		Localizer.setDefaultLanguage(language);
		Settings.setLanguage(language.Name);
	}

	protected VTask loadImportantAssetsAsync() {
		return VTask.COMPLETED_TASK;
	}

	protected void onImportantLoaded() {

	}

	protected VTask loadAssetsAsync() {
		if (skipLoadMedia())
			return VTask.COMPLETED_TASK;

		// Loads the flag sheet asynchronously and passes its frames to onFlagsLoaded().
		return Async.runAsyncEnforced(() -> new ImageCollection(MiscImg.loadImage("/res/ioengine/images/flags.png"), 1, 2).Images)
				.awaitAndContinue(this::onFlagsLoaded);
	}

	protected void onLoaded() {
		startExaminingUpdateChecker();
	}

	protected abstract Dispatcher createDispatcher();

	protected void onFlagsLoaded(BufferedImage[] flags) {
		//Create icons from flag images
		ImageIcon[] flagIcons = new ImageIcon[flags.length];
		for (int i = 0; i < flags.length; ++i) {
			flagIcons[i] = new ImageIcon(flags[i]);
		}

		// Set as properties for further use
		for (Language language : Localizer) {
			// flagID indexes the flag frames. With 4 frames, IDs 0 to 3 attach an icon and an
			// image, while an ID of 4 or -1 is logged and skipped. Languages without a flagID are
			// left unchanged.
			Integer idInteger = language.getProperty("flagID", null);
			if (idInteger == null)
				continue;

			int id = idInteger;
			if (id >= 0 && id < flagIcons.length) {
				language.setProperty("flagIcon", flagIcons[id]);
				language.setProperty("flagImg", flags[id]);
			} else {
				Log.Developer.error("Language '" + language.Name + "' has an invalid flag ID (" + id + ")");
			}
		}
	}

	public abstract String getVersion();

	protected UpdateCheckerInfo getUpdateCheckerInfo() {
		return null;
	}

	protected Localizer createLocalizer() {
		return new Localizer();
	}

	protected void parseArguments(List<String> cmd) {
		if (cmd.contains("-developer") || cmd.contains("-dev"))
			developer = true;
	}

	private void startExaminingUpdateChecker() {
		if (updateCheckerTask != null) {
			// Examined only after all loading, so any update notice comes once the game is ready.
			// The check time is stored whatever the result, including a failed check.
			updateCheckerTask.await(result -> {
				updateCheckerTask = null;
				Settings.onUpdateChecked();

				if (result.Successful && result.HasNewVersion) {
					onUpdateFound(result.Version, result.OtherData);
				}
			});
		}
	}

	protected abstract void onUpdateFound(String version, String comment);

	public boolean isDevmode() {
		return developer;
	}

	protected S createSettings() {
		// The default creates a plain GameSettings cast to S. A subclass with a more specific S
		// overrides this to create its own type.
		return (S) new GameSettings();
	}

	protected File getErrorFile() {
		// Settings is still null while createSettings() runs. An error log requested then goes to
		// a file in the working directory, named after the game.
		return Settings != null
				? new File(Settings.getSettingsPath(), "errorlog.txt")
				: new File(getName() + "_errorlog.txt");
	}

	public void addToErrorLog(Throwable ex) {
		// The lock serializes appends so concurrent errors do not interleave. Each entry holds a
		// timestamp, the name and version, the stack trace and two blank lines.
		synchronized (logLock) {
			try (StringWriter sw = new StringWriter()) {
				try (PrintWriter pw = new PrintWriter(sw)) {
					pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
					pw.println(getName() + " " + getVersion());

					ex.printStackTrace(pw);

					pw.println();
					pw.println();
				}

				// CREATE with APPEND adds to an existing log rather than replacing it.
				Files.write(getErrorFile().toPath(), sw.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void onError(Throwable ex) {
		try {
			// After stopping, only the first further error is printed and logged; later ones are
			// dropped to avoid a flood during teardown.
			if (stopped) {
				if (errorAfterStoppedReported)
					return;

				errorAfterStoppedReported = true;
				ex.printStackTrace();
				Log.App.fatal("Another error occured. No more errors are being reported now.");
				addToErrorLog(ex);
				return;
			}

			Log.App.fatal("Error occured: " + ex);
			ex.printStackTrace();
			addToErrorLog(ex);

			// The first error shuts the game down before the subclass reacts. Anything thrown in
			// this handler is caught and printed, so the handler itself never rethrows.
			shutDown();

			onFatalError(ex);
		} catch (Throwable r) {
			System.out.println("Error while processing onError? :(");
			r.printStackTrace();
			Log.App.fatalFull("Error while processing onError? :(", r);
		}
	}

	public final void shutDown() {
		// Repeated calls return here once stopped is set or a shutdown task exists.
		if (isShuttingDown())
			return;

		stopped = true;
		Log.App.info("Game stopped!");
		onStop();

		try {
			// The finally block ensures the save wait, the keepalive release and the update-check
			// cancellation still happen if a shutdown callback throws.
			shutdownStarted.setFulfilled();
		} finally {
			shutDowner = doShutDownAsync();
			shutDowner.await(shutdownDone::setFulfilled);
			shutDowner.await(jvmKeepalive::dispose);

			if (updateCheckerTask != null) {
				if (updateCheckerTask.isRunning())
					updateCheckerTask.cancel();
				updateCheckerTask = null;
			}
		}
	}

	public BoolObservable getWriting() {
		return Settings.Saving;
	}

	public boolean isShuttingDown() {
		return !(shutDowner == null && !stopped);
	}

	protected VTask doShutDownAsync() {
		BoolObservable savingObservable = getWriting();
		// With no save running, shutdown completes at once. Otherwise the task fulfils when Saving
		// turns false.
		if (!savingObservable.get())
			return VTask.COMPLETED_TASK;

		VTaskSource taskSource = new VTaskSource(TaskSourceBase.CANNOT_CANCEL);
		IDisposable awaiting = savingObservable.await(x -> !x, taskSource::setFulfilled);
		taskSource.CancelHandler = () -> awaiting.dispose();
		return taskSource.getTask();
	}

	protected void onStop() {
		// A cancel that throws IllegalStateException is logged so it cannot abort shutDown().
		if (lastLoader != null && lastLoader.isRunning()) {
			try {
				lastLoader.cancel();
				lastLoader = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				addToErrorLog(e);
			}
		}
	}

	protected abstract void onFatalError(Throwable ex);

	public String getName() {
		return getClass().getSimpleName();
	}

	public String getFullName() {
		return getName() + " " + getVersion();
	}

	protected boolean shouldCheckForUpdates() {
		return Settings.shouldCheckForUpdates();
	}

	public void addAsset(IAsset asset) {
		if (assets == null)
			throw new IllegalStateException("Cannot load assets now");

		assets.add(asset);
	}

	public IDisposable registerOnShutdown(Runnable runner) {
		// Once shutdown has started, a new callback runs immediately and gets a no-op handle.
		// Earlier registrations get a handle that removes the pending callback.
		if (ShutdownStarted.isCompleted()) {
			runner.run();
			return IDisposable.DO_NOTHING;
		}

		_runOnShutdown.add(runner);
		return () -> _runOnShutdown.remove(runner);
	}
}
