/*
 * Builds the game's start screen: a background with title, version label and credits, plus an
 * 800x360 area below the title line that shows one of five absolutely positioned submenus at a
 * time (main, multiplayer, host, join, direct join), swapped in by toMenu. Button callbacks either
 * move between submenus or hand control to the game object: starting a local or hosted server,
 * connecting to a typed address, or opening the server browser. The player name, graphics switch,
 * announce choices and last join target are read from and written back to the shared Settings
 * object. A flag records a direct-connect attempt so that reset can keep that submenu on screen.
 */
package com.bellavio.secag.client.ui.screens;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.localizer.Language;
import com.bellavio.helpers.localizer.LocalizedString;
import com.bellavio.helpers.localizer.MiscTranslator;
import com.bellavio.helpers.network.IpPort;
import com.bellavio.helpers.ui.awt.Picture;
import com.bellavio.secag.SecretAgents;
import com.bellavio.secag.Settings;
import com.bellavio.secag.client.ui.CenterLabel;
import com.bellavio.secag.client.ui.EasterEggLabel;
import com.bellavio.secag.client.ui.MediaLib;
import com.bellavio.secag.client.ui.MenuButton;
import com.bellavio.secag.client.ui.SecAgCheckbox;
import com.bellavio.secag.client.ui.SelectPanel;
import com.bellavio.secag.client.ui.TextInput;
import com.bellavio.secag.client.ui.UserInterface;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class MainMenuScreen extends Screen {

   private static final long serialVersionUID = 1L;

   /**
    * Keys looked up in the localizer to build one flag button each, placed left to right in this
    * order.
    */
   private static final String[] LANGUAGES = new String[] { "german", "english" };

   private final TextInput textName;

   private final TextInput textUDPPort;
   private final SelectPanel spLAN;
   private final SelectPanel spInternet;
   private final CenterLabel labelUDPPort;

   private final JPanel subArea;
   private final JPanel submenuMain;
   private final JPanel submenuMultiplayer;
   private final JPanel submenuHost;
   private final JPanel submenuJoin;
   private final JPanel submenuJoinDirect;

   private final Settings settings;
   /**
    * Set when a direct join is attempted and cleared when the join menu is entered through
    * toJoinMenuFromMainMenu; reset reads it to decide whether to fall back to the main submenu.
    */
   private boolean wasInDirectConnectMenu;

   
   public MainMenuScreen(UserInterface ui) {
      super(ui);
      this.settings = ui.getGame().Settings;
      Picture base = new Picture(MediaLib.background);
      base.setBounds(0, 0, UserInterface.APP_WIDTH, UserInterface.APP_HEIGHT);
      add(base);

      this.subArea = new JPanel(null);
      this.subArea.setOpaque(false);
      // Spans y 170 to 530, between the black title line and the credits; createSubMenu gives
      // every submenu this same 800x360 size.
      this.subArea.setBounds(0, 170, 800, 360);
      base.add(subArea);

      // Menu creation
      this.submenuMain = createSubMenu();
      this.submenuHost = createSubMenu();
      this.submenuMultiplayer = createSubMenu();
      this.submenuJoin = createSubMenu();
      this.submenuJoinDirect = createSubMenu();

      Picture titlePicture = new Picture(MediaLib.title);
      titlePicture.setBounds(0, 0, MediaLib.title.getWidth(), MediaLib.title.getHeight());
      JLabel labelVersion = new EasterEggLabel(uif);
      labelVersion.setText(uif.getGame().getVersion());
      final int versionWidth = 80;
      // The version label's right edge sits 95 px in from the title image's right edge, and the
      // label fills the bottom 30 px of the image: for an image 800 wide it spans x 625 to 705.
      labelVersion.setBounds(MediaLib.title.getWidth() - 95 - versionWidth, MediaLib.title.getHeight() - 30, versionWidth, 30);
      labelVersion.setForeground(Color.GRAY);
      labelVersion.setHorizontalAlignment(SwingConstants.RIGHT);
      labelVersion.setVerticalAlignment(SwingConstants.BOTTOM);
      labelVersion.setFont(MediaLib.fontInputSmall);
      titlePicture.add(labelVersion);
      base.add(titlePicture);

      // Line
      JPanel line = new JPanel();
      line.setBounds(0, 170, 800, 4);
      line.setBackground(Color.BLACK);
      base.add(line);

      // Credits
      JLabel labelCopyright = new CenterLabel(localizer, "_UI_MainMenu_Credits", 0, 530, 800, 30);
      labelCopyright.setForeground(new Color(30, 30, 40));
      labelCopyright.setFont(MediaLib.fontMMCopyright);
      base.add(labelCopyright);
      JLabel labelOriginalIdea = new CenterLabel(localizer, "_UI_MainMenu_OriginalIdea", 0, 560, 800, 30);
      labelOriginalIdea.setForeground(new Color(30, 30, 40));
      labelOriginalIdea.setFont(MediaLib.fontMMCopyright);
      base.add(labelOriginalIdea);

      // Main menu
      submenuMain.add(new CenterLabel(localizer, uif.getGame().isDedicated() ? "_UI_MainMenu_Dediname" : "_UI_MainMenu_Codename", 0, 20, 800, 50));
      // Pressing Enter in the field and losing focus both normalize and store the name through
      // savePlayerName; the last argument is the protocol's maximum player name length.
      this.textName = new TextInput(settings.PlayerName, 200, 70, 400, 35, evt -> savePlayerName(), uif.getClient().getProtocol().getMaxPlayerNameLength());
      textName.addFocusListener(new FocusAdapter() {
          public void focusLost(FocusEvent e) {
              savePlayerName();
          }
      });
      submenuMain.add(textName);
      MenuButton buttonFullscreen = new MenuButton("", 150, 135, 500, 40);
      buttonFullscreen.bindCommand(uif.getFullscreen().ToggleFullscreen);
      LocalizedString localizedString = new LocalizedString(localizer, "", buttonFullscreen::setText);
      // The button text follows the fullscreen state: while fullscreened it shows the Windowed
      // key, otherwise the Fullscreen key.
      uif.getFullscreen().Fullscreened.bind(x -> localizedString.setText("_UI_MainMenu_" + (x ? "Windowed" : "Fullscreen")));
      submenuMain.add(buttonFullscreen);
      
      SecAgCheckbox boxGraphics = new SecAgCheckbox(150, 180, 20, 20, settings.ForceOpenGL);
      // The checkbox state is written to Settings on every toggle.
      boxGraphics.addActionListener(evt -> settings.setForceOpenGL(boxGraphics.isChecked()));
      submenuMain.add(boxGraphics);
      JLabel label = MiscTranslator.createJLabel(localizer, "_UI_MainMenu_GraphicsSwitch");
      label.setFont(MediaLib.fontLabelVerySmall);
      label.setBounds(175, 180, 475, 20);
      submenuMain.add(label);
      
      // Same call shape as the host button, but with the host flag off, port 0, no LAN or internet
      // announce, no UDP port and no dedicated flag; the name is saved as the last argument is
      // evaluated.
      MenuButton buttonSingleplayer = new MenuButton(localizer, "_UI_MainMenu_MM_Singleplayer", 150, 230, 500, 40, () -> uif.getGame().startServerAndConnectDirect(false, (char) 0, false, false, null, false, savePlayerName()));
      submenuMain.add(buttonSingleplayer);
      submenuMain.add(new MenuButton(localizer, "_UI_MainMenu_MM_Multiplayer", 150, 280, 500, 40, this::toMultiplayerMenu));
      for (int i = 0; i < LANGUAGES.length; i++) {
          final Language language = localizer.getLanguage(LANGUAGES[i]);
          // With two entries the buttons sit at x 700 and 740; language is a fresh final local on
          // each iteration, so each button switches to its own language.
          MenuButton langButton = new MenuButton("", 700 + 40 * i, 70, 40, 30, () -> uif.getGame().setLanguage(language));
          langButton.setImage(language.getProperty("flagImg", null));
          submenuMain.add(langButton);
      }

      // Added to the screen here, then moved into subArea by the toMainMenu call at the end of the
      // constructor, because a Swing component has only one parent.
      add(submenuMain);

      // Multiplayer menu
      CenterLabel labelTitleMultiplayer = new CenterLabel(localizer, "_UI_MainMenu_Multiplayer", 0, 0, 800, 100);
      labelTitleMultiplayer.setFont(MediaLib.fontTitle);
      labelTitleMultiplayer.setForeground(new Color(60, 60, 10));
      submenuMultiplayer.add(labelTitleMultiplayer);
      submenuMultiplayer.add(new MenuButton(localizer, "_UI_MainMenu_Multiplayer_Host", 150, 100, 500, 40, this::toHostMenu));
      MenuButton buttonMultiplayerJoin = new MenuButton(localizer, "_UI_MainMenu_Multiplayer_Join", 150, 150, 500, 40, this::toJoinMenuFromMainMenu);
      submenuMultiplayer.add(buttonMultiplayerJoin);
      submenuMultiplayer.add(new MenuButton(localizer, "_UI_MainMenu_Back", 150, 300, 500, 40, this::toMainMenu));

      // Host
      CenterLabel labelTitleHost = new CenterLabel(localizer, "_UI_MainMenu_Host", 0, 0, 800, 100);
      labelTitleHost.setFont(MediaLib.fontTitle);
      labelTitleHost.setForeground(new Color(60, 60, 10));
      submenuHost.add(labelTitleHost);
      submenuHost.add(new CenterLabel(localizer, "_UI_MainMenu_Host_Port", 100, 100, 290, 50, SwingConstants.RIGHT));
      // The int cast makes the char port print as digits rather than as a character.
      TextInput textHostPort = new TextInput("" + (int) settings.HostPort, 400, 110, 200, 35, 5);
      submenuHost.add(textHostPort);
      submenuHost.add(new CenterLabel(localizer, "_UI_MainMenu_Host_ServerBrowser", 100, 150, 290, 50, SwingConstants.RIGHT));
      spLAN = new SelectPanel(localizer, "_UI_MainMenu_Host_SBLAN", 400, 160, 100, 35);
      submenuHost.add(spLAN);
      spInternet = new SelectPanel(localizer, "_UI_MainMenu_Host_SBInternet", 510, 160, 100, 35);
      // Toggling internet announce shows or hides the UDP port row.
      spInternet.addActionListener(evt -> checkUDPPort());
      submenuHost.add(spInternet);
      // UDP Port
      labelUDPPort = (CenterLabel) submenuHost.add(new CenterLabel(localizer, "_UI_MainMenu_Host_SBPort", 400, 200, 100, 25));
      labelUDPPort.setFont(MediaLib.fontLabelVerySmall);
      // When no internet announce port is saved, the field starts with the host port.
      textUDPPort = new TextInput("" + (settings.AnnounceInternetPort == null ? (int) settings.HostPort : (int) settings.AnnounceInternetPort), 500, 200, 100, 25, 5);
      textUDPPort.setFont(MediaLib.fontInputVerySmall);
      submenuHost.add(textUDPPort);

      MenuButton buttonHost = new MenuButton(localizer, "_UI_MainMenu_Host_Start", 150, 250, 500, 40, () -> {
          SecretAgents game = uif.getGame();
          char defaultPort = game.getProtocol().getDefaultPort();
          // Both ports are read from trimmed text with the protocol's default port as the fallback
          // argument, so the UDP port does not fall back to the host port field.
          char port = Misc.getAsUShort(textHostPort.getText().trim(), defaultPort);
          char udpPort = Misc.getAsUShort(textUDPPort.getText().trim(), defaultPort);
          boolean announceLAN = spLAN.isSelected();
          boolean announceInternet = spInternet.isSelected();
          // A dedicated instance first passes the local address and the chosen port to the UI,
          // then starts the server with the dedicated flag set.
          if(game.isDedicated())
              uif.setDediMode(Misc.getLocalInetAddress().getHostAddress(), port);
          game.startServerAndConnectDirect(true, port, announceLAN, announceInternet, udpPort, game.isDedicated(), savePlayerName());
      });
      submenuHost.add(buttonHost);
      submenuHost.add(new MenuButton(localizer, "_UI_MainMenu_Back", 150, 300, 500, 40, this::toMultiplayerMenu));

      // Join
      CenterLabel labelTitleJoin = new CenterLabel(localizer, "_UI_MainMenu_Join", 0, 0, 800, 100);
      labelTitleJoin.setFont(MediaLib.fontTitle);
      labelTitleJoin.setForeground(new Color(60, 60, 10));
      submenuJoin.add(labelTitleJoin);
      submenuJoin.add(new MenuButton(localizer, "_UI_MainMenu_Join_LAN", 150, 100, 500, 40, () -> openServerBrowser(false)));
      submenuJoin.add(new MenuButton(localizer, "_UI_MainMenu_Join_Internet", 150, 150, 500, 40, () -> openServerBrowser(true)));
      submenuJoin.add(new MenuButton(localizer, "_UI_MainMenu_Join_Direct", 150, 220, 500, 40, this::toDirectJoinMenu));
      submenuJoin.add(new MenuButton(localizer, "_UI_MainMenu_Back", 150, 300, 500, 40, this::toMultiplayerMenu));

      // Direct join
      CenterLabel labelTitleDirect = new CenterLabel(localizer, "_UI_MainMenu_Direct", 0, 0, 800, 100);
      labelTitleDirect.setFont(MediaLib.fontTitle);
      labelTitleDirect.setForeground(new Color(60, 60, 10));
      submenuJoinDirect.add(labelTitleDirect);

      // The direct-join fields are prefilled from the last saved target; the port field uses the
      // same int cast as the host port.
      final IpPort lastJoinTarget = settings.LastJoinTarget;
      submenuJoinDirect.add(new CenterLabel(localizer, "_UI_MainMenu_Direct_IP", 100, 100, 290, 50, SwingConstants.RIGHT));
      final TextInput textIP = new TextInput(lastJoinTarget.IpAddress, 400, 110, 200, 35, -1);
      submenuJoinDirect.add(textIP);
      submenuJoinDirect.add(new CenterLabel(localizer, "_UI_MainMenu_Direct_Port", 100, 150, 290, 50, SwingConstants.RIGHT));
      final TextInput textPort = new TextInput("" + (int) lastJoinTarget.Port, 400, 160, 200, 35, 5);
      submenuJoinDirect.add(textPort);
      MenuButton buttonJoin = new MenuButton(localizer, "_UI_MainMenu_Direct_Join", 150, 250, 500, 40, () -> {
          String ip = textIP.getText().trim();
          String sPort = textPort.getText().trim();
          char port = Misc.getAsUShort(sPort, uif.getGame().getProtocol().getDefaultPort());
          IpPort target = new IpPort(ip, port);
          // The target is saved before connecting so it prefills these fields next time, and the
          // flag keeps this submenu in place across reset.
          settings.setJoinOptions(target);
          wasInDirectConnectMenu = true;
          uif.getClient().connect(target);
      });
      submenuJoinDirect.add(buttonJoin);
      // Back goes through toJoinMenuFromMainMenu, which clears the direct-connect flag.
      MenuButton buttonBackDirect = new MenuButton(localizer, "_UI_MainMenu_Back", 150, 300, 500, 40, this::toJoinMenuFromMainMenu);
      submenuJoinDirect.add(buttonBackDirect);

      // A dedicated instance can only host, so the singleplayer and join entries are disabled.
      if(uif.getGame().isDedicated()) {
          buttonSingleplayer.setEnabled(false);
          buttonMultiplayerJoin.setEnabled(false);
      }
      
      // Shows the main submenu, then matches the UDP row's visibility to the select panel's
      // initial state.
      toMainMenu();
      checkUDPPort();
   }


   /**
    * Normalizes the typed name through validateName and writes it back into both the field and
    * Settings. It returns the server name: for a normal game the _ServerAdd translation with the
    * name as its argument, for a dedicated one the bare name. Each game-start callback passes this
    * return value on.
    */
   private String savePlayerName() {
       textName.setText(validateName(textName.getText()));
       final String serverName;
       if (!uif.getGame().isDedicated()) {
           serverName = localizer.translate("_ServerAdd", textName.getText());
       } else {
           serverName = textName.getText();
       }
       settings.setPlayerName(textName.getText());
       return serverName;
   }

   
   /**
    * Removes whichever submenu is shown and adds the requested one; revalidate and repaint make
    * Swing lay out and redraw the swapped content.
    */
   private void toMenu(JPanel menu) {
       subArea.removeAll();
       subArea.add(menu);
       revalidate();
       repaint();
   }
   
   private void toMainMenu() {
       toMenu(submenuMain);
   }
   
   private void toMultiplayerMenu() {
       toMenu(submenuMultiplayer);
   }
   
   /**
    * Entry to the join menu from the multiplayer and direct-join menus; it clears the flag so that
    * a later reset returns to the main menu.
    */
   private void toJoinMenuFromMainMenu() {
       wasInDirectConnectMenu = false;
       toJoinMenu();
   }
   /**
    * Public entry that leaves wasInDirectConnectMenu unchanged.
    */
   public void toJoinMenu() {
       toMenu(submenuJoin);
   }
   
   private void toDirectJoinMenu() {
       toMenu(submenuJoinDirect);
   }

   /**
    * Performs the same swap as toMenu, for the host submenu.
    */
   private void toHostMenu() {
     subArea.removeAll();
     subArea.add(submenuHost);
     revalidate();
     repaint();
   }

   /**
    * The UDP port label and field are visible only while internet announce is selected.
    */
   private void checkUDPPort() {
       boolean inet = spInternet.isSelected();
       labelUDPPort.setVisible(inet);
       textUDPPort.setVisible(inet);
   }

   @Override
   public void reset() {
       super.reset();
       // After a direct join attempt the current submenu stays; otherwise the screen falls back to
       // the main menu.
       if (!wasInDirectConnectMenu) {
           toMainMenu();
       }
   }

   @Override
   public void init(){
       // Reloads the announce choices from Settings on each init, then reapplies the UDP row
       // visibility that depends on them.
       spLAN.setSelected(settings.AnnounceLAN);
       spInternet.setSelected(settings.AnnounceInternet);
       checkUDPPort();
   }


   /**
    * A transparent panel with null layout, matching subArea's 800x360 size, so its children use
    * absolute coordinates.
    */
   private static JPanel createSubMenu() {
       JPanel p = new JPanel(null);
       p.setOpaque(false);
       p.setBounds(0, 0, 800, 360);
       p.setBackground(Color.RED);
       return p;
   }


   /**
    * Stores the LAN or internet choice on the browser screen before switching the UI to it.
    */
   public void openServerBrowser(boolean internet) {
       uif.getServerBrowser().setInternet(internet);
       uif.setServerBrowser();
   }

   private String validateName(String text) {
       // The text is trimmed with Misc.trimAll before the length cap, so the cap applies to the
       // trimmed text.
       return Misc.limitLength(Misc.trimAll(text), uif.getClient().getProtocol().getMaxPlayerNameLength());
   }
}
