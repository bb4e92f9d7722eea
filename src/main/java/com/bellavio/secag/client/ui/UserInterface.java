/*
 * Runs the client window and its screen flow. initialize creates the update overlay service.
 * onImportantLoaded builds the frame and window model and shows the load screen. onLoaded creates
 * the other screens, with a dedicated-server set or a player set, and fades to the intro;
 * skipIntro then fades to the main menu. setScreen is the single switch point for screens, and
 * connection, disconnection and game-state callbacks all route through it. backToBrowser records
 * whether leaving the disconnected screen goes to the server browser or to the main menu.
 */
package com.bellavio.secag.client.ui;

import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.helpers.ui.awt.ErrorScreen;
import com.bellavio.ioengine.game.ui.GameUI;
import com.bellavio.iogame.ui.awt.AWTFullscreenHelper;
import com.bellavio.iogame.ui.awt.FaderFactory;
import com.bellavio.iogame.ui.awt.GenericWindow;
import com.bellavio.iogame.ui.awt.IWindowModel;
import com.bellavio.iogame.updateoverlay.UpdateOverlay;
import com.bellavio.iogame.updateoverlay.UpdateOverlayService;
import com.bellavio.secag.SecretAgents;
import com.bellavio.secag.client.GameClient;
import com.bellavio.secag.client.SecAgGameState;
import com.bellavio.secag.client.ui.screens.ConnectScreen;
import com.bellavio.secag.client.ui.screens.DediScreen;
import com.bellavio.secag.client.ui.screens.DisconnectedScreen;
import com.bellavio.secag.client.ui.screens.GameOverScreen;
import com.bellavio.secag.client.ui.screens.IngameScreen;
import com.bellavio.secag.client.ui.screens.IntroScreen;
import com.bellavio.secag.client.ui.screens.LoadScreen;
import com.bellavio.secag.client.ui.screens.LobbyScreen;
import com.bellavio.secag.client.ui.screens.MainMenuScreen;
import com.bellavio.secag.client.ui.screens.Screen;
import com.bellavio.secag.client.ui.screens.ServerBrowserScreen;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class UserInterface extends GameUI<GameClient, SecAgGameState, SecretAgents>
{
	public static final int APP_WIDTH = 800, APP_HEIGHT = 600;

    private Container content;
    private Screen currentScreen;
    private MainMenuScreen screenMM;
    private LobbyScreen screenLobby;
    private IngameScreen screenIngame;
    private GameOverScreen screenGameOver;
    private DediScreen screenDedi;
    private LoadScreen screenLoad;
    private ConnectScreen screenConnect;
    private DisconnectedScreen screenDisconnected;
    private ServerBrowserScreen screenSB;
    private IntroScreen screenIntro;
    private GenericWindow _genericWindow;
    private boolean backToBrowser;

    /**
     * content is read only when a fader is removed, so it can still be assigned later in
     * onImportantLoaded. Fades are skippable in devmode or dedicated mode.
     */
    private final FaderFactory faderFactory = new FaderFactory(this::addFader, x -> content.remove(x), () -> game.isDevmode() || game.isDedicated(), this::addTickable);
    private UpdateOverlayService updateOverlayService;
    
	@Override
	protected void initialize()
	{
		// Uses MediaLib's click sound, and setUpdateOverlayVisible as the show and hide callback.
		updateOverlayService = new UpdateOverlayService(
				getGame(),
				this,
				"https://updates.example/secag/",
				MediaLib::playClick,
				this::setUpdateOverlayVisible);
		updateOverlayService.LabelFactory = CenterLabel::new;
	}

	@Override
	public void onImportantLoaded()
	{
        screenLoad = new LoadScreen(this);

        IWindowModel windowModel = new IWindowModel()
        {
        	@Override
        	public File onTakeScreenshot()
        	{
        		return game.Settings.getScreenshotsPath();
        	}
        	
            @Override
            public void onClose()
            {
                // A close is ignored while the dedicated screen exists and is minimized; otherwise
                // the game shuts down and the current screen is cleared.
                if (screenDedi == null || !screenDedi.isMinimized())
                {
                	game.shutDown();
                    setScreen(null);
                }
            }
        };

        JFrame frame = new JFrame();
        frame.setIconImage(MediaLib.icon);

        content = frame.getContentPane();
        content.setPreferredSize(new Dimension(APP_WIDTH, APP_HEIGHT));
        content.setLayout(null);
        frame.setResizable(false);
        // The title follows the localized game name, and dedicated mode appends the version and "
        // Dedicated Server".
        localizer.bind("_GameName", x -> frame.setTitle(x + (game.isDedicated() ? " " + game.getVersion() + " Dedicated Server" : "")));

        _genericWindow = new GenericWindow(frame, null, windowModel, null);
        // In dedicated mode the fullscreen helper is inactive; otherwise it uses the fixed 800x600
        // size.
        _genericWindow.FullscreenHelper.setSize(game.isDedicated() ? AWTFullscreenHelper.SizeMode.INACTIVE : AWTFullscreenHelper.SizeMode.S_800_x_600);

        setScreen(screenLoad);
        frame.pack();
        frame.pack();

        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
	}

	@Override
	public void onLoaded()
	{
        // Edit Fonts
		updateOverlayService.makeFonts(MediaLib.fontInput);
		updateOverlayService.FontGameName = MediaLib.fontInput.deriveFont(Font.BOLD, 15);

        // Create Screens
        screenIntro = new IntroScreen(this);
        screenMM = new MainMenuScreen(this);

        // Only the dedicated screen or the player screens are created. Methods that touch the
        // others, such as update, setChat and setDediMode, need the matching mode.
        if (game.isDedicated())
        {
            screenDedi = new DediScreen(this);
        }
        else
        {
            screenLobby = new LobbyScreen(this, gs);
            screenConnect = new ConnectScreen(this);
            screenDisconnected = new DisconnectedScreen(this);
            screenIngame = new IngameScreen(this, gs);
            screenGameOver = new GameOverScreen(this, gs);
            screenSB = new ServerBrowserScreen(this);
        }

        // Binding
        gs.bindCheckInProgressWhenConnected(this::checkGameState);

        // Shows the intro on black. After the fade a delay of 2.5 seconds, or 0 in devmode, calls
        // skipIntro.
        doFader(
        		() -> setScreen(screenIntro),
        		() -> VTask.delay(game.isDevmode() ? 0 : 2.5).await((Runnable) this::skipIntro),
        		true);
	}
	
    private void setScreen(Screen screen)
    {
    	// Once the game is stopped, screen changes are no-ops.
    	if (game.isStopped()) return;

        if (currentScreen != null)
        {
            // The old screen is reset before it is removed, and the new one is added before init
            // runs.
            currentScreen.reset();
            content.remove(currentScreen);
        }

        currentScreen = screen;
        if (screen != null)
        {
            content.add(screen);
            screen.init();
        }

        _genericWindow.redraw();
    }

	@Override
	protected void setConnectTargetTranslated(String target)
	{
		screenConnect.setTarget(target);
		screenDisconnected.setTarget(target);
	}

	@Override
	public void onConnecting()
	{
		// Not updated when coming from the disconnected screen. So browser, connect, disconnected,
		// retry still returns to the browser afterwards.
		if (currentScreen != screenDisconnected)
			backToBrowser = currentScreen == screenSB;
		setScreen(screenConnect);
	}

	@Override
	public void onDisconnectedTranslated(TextWithArguments reason, String translated)
	{
        // After game over, a disconnect other than "Quit" only posts chat messages and keeps the
        // screen. "Cancelled" and "Quit" go back to where the player came from, and any other
        // reason shows the disconnected screen.
        if (gs.gameOver && reason.Text != "Quit")
        {
            gs.addSystemMsg(SecAgGameState.MsgType.CLIENT_INFO, localizer.translate("_Chat_Disconnected"));
            gs.addSystemMsg(SecAgGameState.MsgType.CLIENT_INFO, translated);
        }
        else if (reason.Text == "Cancelled" || reason.Text == "Quit")
        {
            backFromDCScreen();
        }
        else
        {
        	screenDisconnected.setReason(translated);
            setScreen(screenDisconnected);
        }

        // Runs in every branch above.
        screenGameOver.checkRestart();
	}

	private void addFader(JComponent fader)
	{
		fader.setBounds(0, 0, APP_WIDTH, APP_HEIGHT);
        content.add(fader);
        // Z-order 0 is the topmost position, so the fader covers the current screen.
        content.setComponentZOrder(fader, 0);
	}

    public void doFader(Runnable onBlack, Runnable onDone, boolean skipInDevmode)
    {
        faderFactory.create(50, 50, onBlack, onDone, null, skipInDevmode, false);
        repaint();
    }

    @Override
    public void onError(Throwable ex)
    {
    	ErrorScreen.show(_genericWindow.Frame.getContentPane(), ex, game.getFullName());
    }

    @Override
    public void onUpdateFound(String newVersion, String otherData)
    {
    	updateOverlayService.showAsync(newVersion);
    }

    private void setUpdateOverlayVisible(UpdateOverlay panel, boolean show)
    {
        if (!show)
        {
            // Hiding only hides the glass pane. Each show installs a new transparent, null-layout
            // glass pane that holds the panel.
            _genericWindow.Frame.getGlassPane().setVisible(false);
            return;
        }
        
		panel.setWindowWidth(APP_WIDTH);
		JPanel glassPane = new JPanel(null);
		glassPane.setOpaque(false);
		_genericWindow.Frame.setGlassPane(glassPane);
		glassPane.setVisible(true);
		glassPane.add(panel);
		
        if (game.isDedicated())
        {
            panel.setNonTickMode();
        }
    }

    public void setDediMode(String ip, int port)
    {
        screenDedi.init(ip, port);
        setScreen(screenDedi);
    }
    
    public void setMainMenu()
    {
        setScreen(screenMM);
    }

    public void setMainMenuJoin()
    {
        setScreen(screenMM);
        // The screen is switched first, so the main menu is already initialized when it moves to
        // its join menu.
        screenMM.toJoinMenu();
    }

    public void backFromDCScreen()
    {
        if (backToBrowser)
        {
            setServerBrowser();
        }
        else
        {
            setMainMenu();
        }
    }

    public void setServerBrowser()
    {
        setScreen(screenSB);
    }

    public void checkGameState(boolean inProgress)
    {
        // Restarts the state and shows the ingame screen or lobby, except when the game is over,
        // the player is not admin and no game is in progress. For example, gameOver true, admin
        // false and inProgress false leave the screen unchanged.
        if (!gs.gameOver || gs.IsAdmin.get() || inProgress)
        {
            gs.restart();
            setScreen(inProgress ? screenIngame : screenLobby);
        }
    }

    public void update()
    {
        screenLobby.update();
        screenIngame.update();
        screenGameOver.checkRestart();
        repaint();
    }

    public void onGameOver()
    {
    	// The game-over screen is initialized and shown on black; this fade is never skipped in
    	// devmode.
    	doFader(
    			() ->
    			{
    				screenGameOver.init();
    				setScreen(screenGameOver);
    			}, screenGameOver::onFadeDone, false);
    }

    public void setChat(String text)
    {
        screenLobby.setChat(text);
        screenIngame.setChat(text);
        screenGameOver.setChat(text);
    }

    public void repaint()
    {
        _genericWindow.Frame.repaint();
    }

    public AWTFullscreenHelper getFullscreen()
    {
        return _genericWindow.FullscreenHelper;
    }

    @Override
    public void addDediChat(String str)
    {
        screenDedi.addChatMsg(str);
    }

    public ServerBrowserScreen getServerBrowser()
    {
        return screenSB;
    }

    private boolean introSkipped = false;
    public void skipIntro()
    {
    	// Guard so that the delayed call from onLoaded and any other call run the fade only once.
    	if (introSkipped) return;
    	introSkipped = true;

        doFader(
        		() ->
        		{
        			setScreen(screenMM);
        			// The intro screen is dropped once the main menu is shown.
        			screenIntro = null;
        		},
        		() ->
        		{
                    if (game.isDedicated())
                    {
                        // In dedicated mode the client is shut down after the intro, before
                        // canLaunchConnectNow is called.
                        client.shutdown();
                    }
                    game.canLaunchConnectNow();
        		},
                true);
    }
}
