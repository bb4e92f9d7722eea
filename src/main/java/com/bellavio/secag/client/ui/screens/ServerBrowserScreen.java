/*
 * Shows the server list screen and hands list content, mode and actions to a ServerBrowserManager,
 * which is built from the game, a SecAgServerInfo factory and a custom list view. Labels and
 * buttons are bound to the manager's values and commands, so the heading, status text and refresh
 * button state follow it. setInternet only records the mode; init applies it to the manager and
 * reset stops the manager, so the mode must be set before init runs.
 */
package com.bellavio.secag.client.ui.screens;

import com.bellavio.helpers.localizer.LocalizedString;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.helpers.ui.awt.Picture;
import com.bellavio.helpers.ui.awt.UnexpandingPanel;
import com.bellavio.ioengine.serverbrowser.client.ui.HeadingModel;
import com.bellavio.ioengine.serverbrowser.client.ui.ServerBrowserManager;
import com.bellavio.ioengine.serverbrowser.client.ui.awt.ServerListView;
import com.bellavio.ioengine.serverbrowser.client.ui.awt.SwingColumn;
import com.bellavio.ioengine.serverbrowser.client.ui.awt.SwingComponent;
import com.bellavio.secag.SecAgServerInfo;
import com.bellavio.secag.client.ui.CenterLabel;
import com.bellavio.secag.client.ui.MediaLib;
import com.bellavio.secag.client.ui.MenuButton;
import com.bellavio.secag.client.ui.UserInterface;

import java.awt.Color;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ServerBrowserScreen extends Screen {

    private static final long serialVersionUID = 1L;

    private final ServerBrowserManager<SecAgServerInfo> serverBrowserManager;

    /**
     * The mode chosen by setInternet; it is read only in init.
     */
    private boolean _isInternet;

    public ServerBrowserScreen(UserInterface ui) {
        super(ui);
        SecAgServerListView listView = new SecAgServerListView();
        this.serverBrowserManager = new ServerBrowserManager<>(ui.getGame(), SecAgServerInfo::new, listView);

        Picture base = new Picture(MediaLib.background);
        base.setBounds(0, 0, UserInterface.APP_WIDTH, UserInterface.APP_HEIGHT);
        add(base);

        JLabel labelHeading = new CenterLabel(0, 20, 800, 80);
        labelHeading.setForeground(new Color(30, 30, 40));
        labelHeading.setHorizontalAlignment(SwingConstants.CENTER);
        labelHeading.setFont(MediaLib.fontLoading);
        // The heading is the title key with the manager's current mode name as its argument,
        // updated whenever ModeName changes.
        LocalizedString title = new LocalizedString(ui.getLocalizer(), "_UI_ServerBrowser_Title", "");
        title.Text.bind(labelHeading::setText);
        serverBrowserManager.ModeName.bind(s -> title.setArguments(s));
        base.add(labelHeading);

        JLabel labelStatus = new JLabel("");
        // Status text from the manager is shown after MiscAWT.disableHTML is applied to the label.
        MiscAWT.disableHTML(labelStatus);
        labelStatus.setBounds(90, 100, 620, 40);
        labelStatus.setForeground(Color.WHITE);
        labelStatus.setFont(MediaLib.fontInputSmall);
        serverBrowserManager.Status.bind(labelStatus::setText);
        base.add(labelStatus);

        // The list view sits inside a 620x275 panel above a background picture with a 2 px black
        // border.
        JPanel panelServerlist = new UnexpandingPanel(listView);
        panelServerlist.setOpaque(false);
        panelServerlist.setBounds(90, 150, 620, 275);
        Picture backgroundServerList = new Picture(MediaLib.background2);
        backgroundServerList.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
        panelServerlist.add(backgroundServerList);
        base.add(panelServerlist);

        MenuButton buttonJoin = new MenuButton(localizer, "_UI_ServerBrowser_Join", 90, 450, 200, 40);
        buttonJoin.bindCommand(serverBrowserManager.Join);
        base.add(buttonJoin);
        MenuButton buttonRefresh = new MenuButton(localizer, "_UI_ServerBrowser_Refresh", 300, 450, 200, 40);
        buttonRefresh.bindCommand(serverBrowserManager.Refresh);
        base.add(buttonRefresh);
        // Abort uses the same bounds as refresh; the AbortRefresh binding shows exactly one of the
        // two, with abort shown while its value is true.
        MenuButton buttonAbortRefresh = new MenuButton(localizer, "_UI_ServerBrowser_Abort", 300, 450, 200, 40);
        buttonAbortRefresh.addActionListener(evt -> serverBrowserManager.AbortRefresh.tryPerform());
        serverBrowserManager.AbortRefresh.bind(x -> {
            buttonRefresh.setVisible(!x);
            buttonAbortRefresh.setVisible(x);
        });
        base.add(buttonAbortRefresh);
        MenuButton buttonFullRefresh = new MenuButton(localizer, "_UI_ServerBrowser_FullRefresh", 510, 450, 200, 40);
        buttonFullRefresh.bindCommand(serverBrowserManager.FullRefresh);
        base.add(buttonFullRefresh);
        MenuButton buttonBack = new MenuButton(localizer, "_UI_ServerBrowser_Back", 150, 530, 500, 40);
        // Back hands control to the UI's setMainMenuJoin.
        buttonBack.addActionListener(evt -> uif.setMainMenuJoin());
        base.add(buttonBack);
    }


    public void setInternet(boolean internet) {
        this._isInternet = internet;
    }

    @Override
    public void init() {
        super.init();
        // Puts the manager into the mode set by setInternet each time the screen is initialized.
        if (_isInternet) {
            serverBrowserManager.setInternetMode();
        } else {
            serverBrowserManager.setLANMode();
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Stops the manager when the screen is reset.
        serverBrowserManager.stop();
    }

    /**
     * A list view with two extra columns, a click sound and custom fonts.
     */
    protected static class SecAgServerListView extends ServerListView<SecAgServerInfo> {

        private static final long serialVersionUID = 1L;

        protected SwingColumn<SecAgServerInfo> columnSecPap;
        protected SwingColumn<SecAgServerInfo> columnLimit;

        public SecAgServerListView() {
            this.setOpaque(false);
        }

        @Override
        protected void onClick() {
            // Plays the click sound before the base click handling.
            MediaLib.playClick();
            super.onClick();
        }

        @Override
        protected void setupColumns() {
            // Adds two columns after the base ones: the SecretPaper value, and a Limit column with
            // 60 and 0.1f as sizing arguments that sorts numerically on PointLimit (20 before 100)
            // and displays it as text.
            super.setupColumns();
            columnSecPap = addColumn("SecPap", x -> x.getInfo().SecretPaper);

            columnLimit = addColumn("Limit", 60, 0.1f, Comparator.comparingInt(x -> x.getInfo().PointLimit),
                    x -> "" + x.getInfo().PointLimit);
        }

        @Override
        protected HeadingModel<SwingComponent> createHeadingLabel(String name) {
            HeadingModel<SwingComponent> model = super.createHeadingLabel(name);
            // Applies the browser heading font to each column heading.
            model.getComponent().UI.setFont(MediaLib.fontSBHead);
            return model;
        }

        @Override
        protected JLabel createLabel(String name) {
            JLabel label = super.createLabel(name);
            // Applies the browser entry font to each list label.
            label.setFont(MediaLib.fontSBEntry);
            return label;
        }
    }
}
