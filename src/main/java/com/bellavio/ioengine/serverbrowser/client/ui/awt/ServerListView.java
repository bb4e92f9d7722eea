/*
 * Shows a list of game servers as a Swing panel with a row of sortable column headings, fills each
 * row through per-column value setters, and opens a connection on a double-click or the Enter key.
 * initialize must run before any other use: it stores the surrogate and misc provider, builds the
 * columns, and wraps the server model in a SortedServerList that reads currentSortedColumn each
 * time it sorts. Clicking a heading changes that field and re-sorts the list. Selection changes go
 * to the surrogate. A single overlay panel is reused to show messages and to ask for a favorite
 * address, and favorites are read and written back through the misc provider.
 */
package com.bellavio.ioengine.serverbrowser.client.ui.awt;

import com.bellavio.helpers.HtmlEscape;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.Pair;
import com.bellavio.helpers.binding.Disposables;
import com.bellavio.helpers.localizer.Localizer;
import com.bellavio.helpers.network.IpPortOptional;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.ioengine.game.NetworkGame;
import com.bellavio.ioengine.serverbrowser.BaseServerInfo;
import com.bellavio.ioengine.serverbrowser.client.ServerDataDto;
import com.bellavio.ioengine.serverbrowser.client.ServerEntry;
import com.bellavio.ioengine.serverbrowser.client.ServerListModel;
import com.bellavio.ioengine.serverbrowser.client.ui.Column;
import com.bellavio.ioengine.serverbrowser.client.ui.HeadingModel;
import com.bellavio.ioengine.serverbrowser.client.ui.IServerBrowserMiscProvider;
import com.bellavio.ioengine.serverbrowser.client.ui.IServerListView;
import com.bellavio.ioengine.serverbrowser.client.ui.ServerBrowserManager;
import com.bellavio.ioengine.serverbrowser.client.ui.ServerListLayouter;
import com.bellavio.ioengine.serverbrowser.client.ui.ServerListViewSurrogate;
import com.bellavio.ioengine.serverbrowser.client.ui.SortedServerList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class ServerListView<T extends BaseServerInfo> extends JPanel implements IServerListView<T> {
    private static final long serialVersionUID = 1L;

    // ping at and above which the ping is shown fully red
    protected float WORST_PING = 300;
    /**
     * Background of the shared row panel; it only shows when the row is selected, because the
     * renderer makes the panel opaque only then.
     */
    protected Color ColorServerSelected = new Color(40, 40, 40);

    protected Column<SwingComponent, T> columnName;
    protected Column<SwingComponent, T> columnPing;
    protected Column<SwingComponent, T> columnPlayers;
    protected Column<SwingComponent, T> columnStatus;
    protected Column<SwingComponent, T> columnOpen;
    protected Column<SwingComponent, T> columnInProgress;
    protected Column<SwingComponent, T> columnClear;
    /**
     * Filled by the addColumn overloads in creation order, then sorted in initialize; this order
     * drives which headings and cells are added and what the layouter receives.
     */
    protected List<Column<SwingComponent, T>> columns = new ArrayList<>();
    /**
     * Holds the server-info handler registration so that dispose can release it.
     */
    protected final Disposables disposables = new Disposables();

    private IServerBrowserMiscProvider _miscProvider;

    private SortedServerList<T> serverListSorted;
    /**
     * The column the list is sorted by; initialize and onHeadingClick keep its heading ordering
     * non-null, so the toggle in onHeadingClick can read it.
     */
    private Column<SwingComponent, T> currentSortedColumn;
    private ServerListLayouter layouter;

    private JList<ServerEntry<T>> listView;

    private ServerListViewSurrogate _surrogate;

    private JPanel panelDialog;
    private JLabel labelDialog;
    private JTextField inputDialog;
    private JComponent buttonDialog;

    /**
     * Next creation index given to a column; it starts at 0 and increments once per column added.
     */
    private int addIndex;

    public static <T extends BaseServerInfo> Pair<ServerBrowserManager<T>, ServerListView<T>> createServerBrowserManager(
            NetworkGame<?, ?, ?, ?> game,
            Supplier<T> serverInfoCreator
    ) {
        // Built before the manager so the same view instance can be handed to it and also returned
        // to the caller.
        ServerListView<T> serverListView = new ServerListView<T>();
        return new Pair<ServerBrowserManager<T>, ServerListView<T>>(
                new ServerBrowserManager<T>(
                        game,
                        serverInfoCreator,
                        serverListView
                ),
                serverListView
        );
    }

    public ServerListView() {
        super(new BorderLayout());
        this.setForeground(Color.WHITE);
        // Dark theme defaults; the setForeground override passes the colour on to the column
        // labels once they exist.
        this.setBackground(Color.BLACK);
    }

    @Override
    public void initialize(ServerListViewSurrogate surrogate, ServerListModel<T> serverList, IServerBrowserMiscProvider miscProvider) {
        // Both fields must be set before setupColumns, because creating headings, labels and icons
        // reads _miscProvider.
        this._surrogate = surrogate;
        this._miscProvider = miscProvider;

        // The double cast turns the typed method reference into a raw Consumer, so it fits the
        // handler type of OnInfoReceived.
        this.disposables.addDisposable(serverList.OnInfoReceived.registerHandler((Consumer) (Consumer<ServerEntry>) this::onInfoUpdated));

        this.setupColumns();

        // The Clear column is the initial sort column, ordered descending; the sorted list is
        // created only after this, because its supplier reads the field.
        this.currentSortedColumn = this.columnClear;
        this.currentSortedColumn.HeadingModel.setOrdering(true);
        // Sorts using Column's natural ordering after every column exists and its ordering index
        // has been set in setupColumns.
        Collections.sort(this.columns);
        this.serverListSorted = new SortedServerList<T>(serverList, () -> this.currentSortedColumn);
        this.layouter = new ServerListLayouter(this.columns);

        JPanel topRowPanel = new JPanel(null);
        topRowPanel.setOpaque(false);
        this.add(topRowPanel, BorderLayout.NORTH);

        // One panel holds every column's cell component and is reused as the renderer for all
        // rows, JList's usual rubber-stamp pattern. A null layout leaves placement to the
        // layouter.
        JPanel serverEntryPanel = new JPanel(null);
        serverEntryPanel.setAlignmentX(LEFT_ALIGNMENT);
        serverEntryPanel.setBackground(this.ColorServerSelected);

        for (Column<SwingComponent, T> column : this.columns) {
            topRowPanel.add(column.HeadingModel.getComponent().UI);
            // Columns without a value setter, such as Clear, have no cell component; only their
            // heading is added.
            if (column.Component != null)
                serverEntryPanel.add(column.Component.UI);
        }
        this.setHeight(topRowPanel, this.getHeadingHeight());
        this.setHeight(serverEntryPanel, this.getServerEntryHeight());

        this.listView = new JList<>(this.serverListSorted);
        this.listView.setOpaque(false);
        this.listView.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Each call refills the shared labels for this row's entry and then returns the same
        // panel, which JList paints at the row's position. Nothing may keep a reference to the
        // returned panel.
        this.listView.setCellRenderer((list, value, index, isSelected, cellHasFocus) -> {
            for (Column<SwingComponent, T> column : this.columns)
                column.fireValueSetter(value);

            serverEntryPanel.setOpaque(isSelected);
            serverEntryPanel.setToolTipText(this.buildToolTip(value));

            return serverEntryPanel;
        });
        this.listView.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Both single and double clicks reach the onClick hook first. Only the second
                // click of a double-click connects, to the entry the first click selected.
                ServerListView.this.onClick();
                if (e.getClickCount() == 2)
                    ServerListView.this.doConnect();
            }
        });
        Action pressedOK = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                ServerListView.this.onClick();
                ServerListView.this.doConnect();
            }
        };
        // Enter on the focused list follows the same path as a double-click.
        this.listView.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ok");
        this.listView.getActionMap().put("ok", pressedOK);

        JScrollPane scrollPane = new JScrollPane(this.listView);
        scrollPane.setBorder(null);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setOpaque(false);
        this.add(scrollPane, BorderLayout.CENTER);

        // Any selection change, including one to no selection, closes an open dialog and tells the
        // surrogate.
        this.listView.addListSelectionListener((evt) -> {
            this.checkCanConnect();
        });

        // The dialog panel is only built here; showDialog attaches it and closeDialog detaches it.
        this.panelDialog = this.createDialog();

        this.labelDialog = this.createDialogLabel();
        this.panelDialog.add(this.labelDialog, BorderLayout.NORTH);

        this.inputDialog = this.createDialogInput();
        // Enter in the text field confirms, just as the OK button does.
        this.inputDialog.addActionListener((evt) -> {
            this.onConfirmFavoriteDialog();
        });
        this.inputDialog.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                    ServerListView.this.closeDialog();
            }
        });
        this.panelDialog.add(this.inputDialog, BorderLayout.CENTER);

        this.buttonDialog = this.createDialogButton(miscProvider.getLocalizer().translate("_UI_ServerBrowser_OK"), this::onConfirmFavoriteDialog);
        this.panelDialog.add(this.buttonDialog, BorderLayout.SOUTH);

        // Sends the initial empty selection to the surrogate.
        this.checkCanConnect();
    }

    @Override
    public void dispose() {
        this.disposables.dispose();
    }

    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);

        if (this.columns != null) {
            for (Column<SwingComponent, T> column : this.columns)
                if (column.Component != null && column.Component.UI != null)
                    column.Component.UI.setForeground(fg);
        }
    }

    /**
     * Empty hook for subclasses, called for every info event registered in initialize.
     */
    protected void onInfoUpdated(ServerEntry<T> server) {
    }

    private void checkCanConnect() {
        this.closeDialog();
        // The selected value is null when nothing is selected; it is passed on as is.
        this._surrogate.setSelectedServer(this.listView.getSelectedValue());
    }

    @Override
    public void doConnect() {
        this.connectTo(this.listView.getSelectedValue());
    }

    private void connectTo(ServerEntry<T> server) {
        // No selection means no connection attempt.
        if (server == null)
            return;

        List<SocketAddress> addresses = server.getTcpAddresses();
        // Prefers the entry's TCP addresses; with none, it falls back to the IP and port stored in
        // the server data.
        if (addresses.isEmpty()) {
            ServerDataDto dto = server.getServerData();
            this._miscProvider.tryConnectTo(new IpPortOptional(dto.IP, dto.Port));
        } else {
            this._miscProvider.tryConnectTo(addresses);
        }
    }

    /**
     * Fixes the height while leaving the width free down to 0. The maximum and preferred widths
     * use this panel's width at the time of the call.
     */
    private void setHeight(JComponent component, int height) {
        component.setMinimumSize(new Dimension(0, height));
        component.setMaximumSize(new Dimension(this.getWidth(), height));
        component.setPreferredSize(new Dimension(this.getWidth(), height));
    }

    @Override
    public void doLayout() {
        super.doLayout();

        this.layouter.calculateLayout(
                this.getWidth(),
                this.getHeadingHeight(),
                this.getServerEntryHeight()
        );

        // Set after super.doLayout, so these bounds override any the layout manager gave the
        // dialog. It centres a 500 by 130 box; for example, a panel 800 wide and 600 high puts it
        // at (150, 235).
        this.panelDialog.setBounds((this.getWidth() - 500) / 2, (this.getHeight() - 130) / 2, 500, 130);
    }

    protected void setupColumns() {
        // The status column shows a state icon, sorts by state, centres its cell and sorts
        // descending by default. The ordering indices -2000, -1000, 1000 and 2000 are set for the
        // status, name, ping and clear columns; the open and in-progress columns keep the default.
        this.columnStatus = this.addColumn("Status", 35, 0, Comparator.comparing(ServerEntry::getState), (server, label) -> {
            label.setIcon(this._miscProvider.getServerBrowserIcon(server.getState().IconIndex));
        }, true, true);
        this.columnStatus.setOrderingIndex(-2000);
        this.columnName = this.addColumn("Name", 200, 0.20f, ServerEntry::getName, false);
        this.columnName.setOrderingIndex(-1000);
        // The Function-to-String overload is used, so the text is blank until the info is
        // complete. For example, 3 humans out of 8 with 2 bots shows "3 / 8 (+2)".
        this.columnPlayers = this.addColumn("Players", 80, 0.10f, this::comparePlayers, (server) -> {
            T info = server.getInfo();
            String text = info.NumHumanPlayers + " / " + info.MaxHumanPlayers;
            if (info.NumBots > 0)
                text += " (+" + info.NumBots + ")";

            return text;
        });
        this.columnOpen = this.addColumn("OpenGame", (server) -> server.getInfo().Open);
        this.columnInProgress = this.addColumn("InProgress", (server) -> server.getInfo().InProgress);
        this.columnPing = this.addColumn("Ping", 70, 0.05f, this::comparePing, this::setPing, false);
        this.columnPing.setOrderingIndex(1000);
        // No comparator and no setter, so this column has no cell component; its minimum width
        // equals the heading height.
        this.columnClear = this.addColumn("Clear", this.getHeadingHeight(), 0);
        this.columnClear.setOrderingIndex(2000);
    }

    /**
     * Compares human players first, then maximum humans on a tie, then bots. For example, 4/8
     * against 4/10 compares 8 with 10 and returns a negative number.
     */
    protected int comparePlayers(ServerEntry<T> server1, ServerEntry<T> server2) {
        T info1 = server1.getInfo();
        T info2 = server2.getInfo();

        int players1 = info1.NumHumanPlayers, players2 = info2.NumHumanPlayers;
        if (players1 == players2) {
            players1 = info1.MaxHumanPlayers;
            players2 = info2.MaxHumanPlayers;
        }
        if (players1 == players2) {
            players1 = info1.NumBots;
            players2 = info2.NumBots;
        }
        return Integer.compare(players1, players2);
    }

    protected int comparePing(ServerEntry<T> server1, ServerEntry<T> server2) {
        // Boolean.compare puts false before true, so negating it places servers that answered
        // ahead of those that did not.
        int result = Boolean.compare(server1.hasAnswered(), server2.hasAnswered());
        if (result != 0)
            return -result;

        // A missing ping counts as Integer.MAX_VALUE, so among answered servers it sorts last in
        // ascending order.
        int ping1 = server1.getPing() == null ? Integer.MAX_VALUE : server1.getPing();
        int ping2 = server2.getPing() == null ? Integer.MAX_VALUE : server2.getPing();
        return Integer.compare(ping1, ping2);
    }

    protected int getHeadingHeight() {
        return 30;
    }

    protected int getServerEntryHeight() {
        return 30;
    }

    private Color getPingColor(Integer ping) {
        if (ping == null)
            return Color.GRAY;

        // The ping is scaled by WORST_PING and the red and green channels are doubled, so the
        // colour runs green, then yellow, then red. For example, 75 ms gives 0.25, so red is 127
        // and green is 255. 150 ms gives 0.5, so both are 255 (yellow). 300 ms or more gives red
        // 255 and green 0.
        float percentage = Misc.clamp(ping / this.WORST_PING, 0, 1);
        int red = Math.min((int) (255 * 2 * percentage), 255);
        int green = Math.min((int) (255 * 2 * (1 - percentage)), 255);
        return new Color(red, green, 0);
    }

    private void setPing(ServerEntry<T> server, JLabel label) {
        Integer ping = server.getPing();
        label.setForeground(this.getPingColor(ping));
        // An unknown ping shows "?" in gray.
        label.setText(ping == null ? "?" : server.getPing().toString());
    }

    protected SwingColumn<T> addColumn(String name, float minimumSize, float fractionSize) {
        // The casts pick a single overload, since a bare null would match several. Without a value
        // setter, no cell label is created.
        return this.addColumn(name, minimumSize, fractionSize, (Comparator<ServerEntry<T>>) null, (BiConsumer<ServerEntry<T>, JLabel>) null);
    }

    protected <S extends Comparable<S>> SwingColumn<T> addColumn(String name, float minimumSize, float fractionSize, Function<ServerEntry<T>, S> valueGetter) {
        // The getter must not return null, because toString is called on its result for every
        // rendered row.
        return this.addColumn(name, minimumSize, fractionSize, Comparator.comparing(valueGetter), (x, label) -> label.setText(valueGetter.apply(x).toString()));
    }

    protected <S extends Comparable<S>> SwingColumn<T> addColumn(String name, float minimumSize, float fractionSize, Function<ServerEntry<T>, S> valueGetter, boolean defaultSortDescending) {
        return this.addColumn(name, minimumSize, fractionSize, Comparator.comparing(valueGetter), (x, label) -> label.setText(valueGetter.apply(x).toString()), defaultSortDescending);
    }

    protected SwingColumn<T> addColumn(String name, Predicate<ServerEntry<T>> boolGetter) {
        // Boolean columns show icon index 6 when the predicate holds and no icon otherwise,
        // centred, sorting descending by default.
        return this.addColumn(name, 45, 0, Comparator.comparing(x -> boolGetter.test(x)), (server, label) -> {
            label.setIcon(boolGetter.test(server) ? this._miscProvider.getServerBrowserIcon(6) : null);
        }, true, true);
    }

    protected SwingColumn<T> addColumn(String name, float minimumSize, float fractionSize, Comparator<ServerEntry<T>> comparator, Function<ServerEntry<T>, String> valueGetter) {
        return this.addColumn(name, minimumSize, fractionSize, comparator, (server, label) -> {
            // Blank text is shown unless the info's completeness is Complete, so partly received
            // info never reaches the getter.
            label.setText(server.getInfo().Completeness == BaseServerInfo.CompletenessQuality.Complete ? valueGetter.apply(server) : "");
        });
    }

    protected SwingColumn<T> addColumn(String name, float minimumSize, float fractionSize, Comparator<ServerEntry<T>> comparator, BiConsumer<ServerEntry<T>, JLabel> valueSetter) {
        return this.addColumn(name, minimumSize, fractionSize, comparator, valueSetter, true);
    }

    protected SwingColumn<T> addColumn(String name, float minimumSize, float fractionSize, Comparator<ServerEntry<T>> comparator, BiConsumer<ServerEntry<T>, JLabel> valueSetter, boolean defaultSortDescending) {
        // Overloads without a horizontal flag keep the cell left-aligned.
        return this.addColumn(name, minimumSize, fractionSize, comparator, valueSetter, false, defaultSortDescending);
    }

    protected SwingColumn<T> addColumn(String name, float minimumSize, float fractionSize, Comparator<ServerEntry<T>> comparator, BiConsumer<ServerEntry<T>, JLabel> valueSetter, boolean horizontal, boolean defaultSortDescending) {
        HeadingModel<SwingComponent> headingModel = this.createHeadingLabel(name);

        // The label is created only when there is a setter to fill it. The lambda below captures
        // this same label, so each column writes only to its own cell.
        JLabel label = valueSetter == null ? null : this.createLabel(name);
        if (label != null && horizontal)
            label.setHorizontalAlignment(SwingConstants.CENTER);

        return this.addColumn(
                headingModel,
                minimumSize,
                fractionSize,
                comparator,
                label,
                valueSetter == null ? null : x -> valueSetter.accept(x, label),
                defaultSortDescending
        );
    }

    protected SwingColumn<T> addColumn(HeadingModel<SwingComponent> headingModel, float minimumSize, float fractionSize, Comparator<ServerEntry<T>> comparator, JComponent component, Consumer<ServerEntry<T>> valueSetter, boolean defaultSortDescending) {
        // The overload every other addColumn ends in: it gives the column its creation index,
        // appends it to columns and wires its heading click.
        SwingColumn<T> column = new SwingColumn<>(headingModel, minimumSize, fractionSize, comparator, component, valueSetter, this.addIndex++, defaultSortDescending);
        this.columns.add(column);

        headingModel.Clicked.register(() -> this.onHeadingClick(column));

        return column;
    }

    /**
     * Removes the column from the list only; its heading click handler stays registered.
     */
    protected void removeColumn(Column<SwingComponent, ?> column) {
        this.columns.remove(column);
    }

    protected HeadingModel<SwingComponent> createHeadingLabel(String name) {
        // Icon indexes 0 and 1 are passed to each heading along with the localizer.
        return new JLabelHeading(name, this._miscProvider.getLocalizer(), this._miscProvider.getServerBrowserIcon(0), this._miscProvider.getServerBrowserIcon(1));
    }

    protected JLabel createLabel(String name) {
        JLabel label = new JLabel();
        this.setupLabel(label);
        return label;
    }

    protected void setupLabel(JLabel label) {
        // Cell text comes from server data, so HTML rendering is turned off for these labels.
        MiscAWT.disableHTML(label);
        label.setForeground(this.getForeground());
    }

    protected void onClick() {
    }

    /**
     * Clicking the column already sorted by flips its direction. Clicking another column clears
     * the old heading's marker and applies the new column's default direction. In both cases the
     * sorted list is updated afterwards.
     */
    protected void onHeadingClick(Column<SwingComponent, T> column) {
        this.onClick();

        if (this.currentSortedColumn == column)
            column.HeadingModel.setOrdering(!column.HeadingModel.SortDescending.get() /* toggle ordering */);
        else {
            this.currentSortedColumn.HeadingModel.setOrdering(null);
            this.currentSortedColumn = column;
            column.HeadingModel.setOrdering(column.DefaultSortDescending);
        }

        this.serverListSorted.update();
    }

    protected String buildToolTip(ServerEntry<T> server) {
        T info = server.getInfo();
        Localizer localizer = this._miscProvider.getLocalizer();

        boolean needsBr = false;
        StringBuilder s = new StringBuilder();
        s.append("<html><body>");
        // The name line appears only when the name is not empty; its text is escaped before it
        // goes into the HTML.
        if (!info.Name.isEmpty()) {
            s.append("<u><b>");
            s.append(HtmlEscape.sanitizeForLabel(server.getName()));
            s.append("</b></u>");
            needsBr = true;
        }
        if (info.HasPassword) {
            if (needsBr)
                s.append("<br>");
            s.append(localizer.translate("_UI_ServerBrowser_Server_PasswordRequired"));
        }
        // Writes one arrow line for each UDP address, or a red error line when there are none.
        // needsBr adds a line break before every line except the first one written.
        List<SocketAddress> addresses = server.getUdpAddresses();
        if (!addresses.isEmpty()) {
            for (SocketAddress address : addresses) {
                if (needsBr)
                    s.append("<br>");
                else
                    needsBr = true;
                s.append("&rarr; ");
                if (address instanceof InetSocketAddress) {
                    InetSocketAddress inetAddress = (InetSocketAddress) address;
                    // With a valid TCP port, shows the address with the TCP port instead of the
                    // UDP one and strips the leading "/" from InetSocketAddress.toString. For
                    // example, UDP port 7001 with TcpPort 7000 shows the address with ":7000",
                    // followed by the localized port note for 7001. When the two ports match, no
                    // note is added.
                    if (info.hasValidTcpPort()) {
                        String addressText = new InetSocketAddress(inetAddress.getAddress(), info.TcpPort).toString();
                        s.append(
                                HtmlEscape.sanitizeForLabel(addressText.startsWith("/")
                                        ? addressText.substring(1)
                                        : addressText
                                )
                        );
                        int udpPort = inetAddress.getPort();
                        if (udpPort != info.TcpPort) {
                            s.append(" ");
                            s.append(localizer.translate("_UI_ServerBrowser_Server_Port", inetAddress.getPort()));
                        }
                    } else {
                        String addressText = address.toString();
                        s.append(
                                addressText.startsWith("/")
                                        ? addressText.substring(1)
                                        : addressText
                        );
                    }
                } else {
                    // Addresses that are not InetSocketAddress are printed through toString, with
                    // the TCP port in brackets when it is valid.
                    s.append(address);
                    if (info.hasValidTcpPort()) {
                        s.append(" (TCP ");
                        s.append(info.TcpPort);
                        s.append(")");
                    }
                }
            }
        } else {
            if (needsBr)
                s.append("<br>");

            s.append("<i><font color=\"#FF0000\">");
            s.append(localizer.translate("_UI_ServerBrowser_Server_Error"));
            s.append("</font></i>");
            needsBr = true;
        }

        // Shows the version line only once basic info has arrived, and adds a bold warning when
        // the server is incompatible.
        if (info.Completeness.HasBasicInfo) {
            s.append("<br><i>");
            s.append(localizer.translate("_UI_ServerBrowser_Server_Version", HtmlEscape.sanitizeForLabel(info.VersionSanitized)));
            if (!server.isCompatible()) {
                s.append(" <b>");
                s.append(localizer.translate("_UI_ServerBrowser_Server_Incompatible"));
                s.append("</b>");
            }
            s.append("</i>");
        }

        // Only servers that were not found by broadcast show the retry count, plus an unreachable
        // line once a refresh has finished without an answer.
        if (!server.WasDiscoveredByBroadcast) {
            s.append("<br>");
            s.append(localizer.translate("_UI_ServerBrowser_Server_Contacted", server.getRetries()));
            if (server.isRefreshed() && !server.hasAnswered()) {
                s.append("<br>");
                s.append(localizer.translate("_UI_ServerBrowser_Server_Unreachable"));
            }
        }

        s.append("</body></html>");
        return s.toString();
    }

    @Override
    public void closeDialog() {
        // Removing a panel that is not attached has no effect, so this can run on every selection
        // change.
        this.remove(this.panelDialog);
        MiscAWT.repaintWindow(this);
    }

    public void showDialog(String text, boolean useInput) {
        this.labelDialog.setText(text);
        this.inputDialog.setText("");
        this.inputDialog.setVisible(useInput);
        // Index 0 puts the dialog first among the children, so Swing paints it on top of the list.
        this.add(this.panelDialog, 0);
        this.revalidate();

        if (useInput)
            this.inputDialog.requestFocusInWindow();
    }

    protected void onConfirmFavoriteDialog() {
        this.closeDialog();
        // Checked after the panel has been removed; isVisible reflects the flag set in showDialog,
        // not whether the panel is on screen. In message-only mode, confirming just closes the
        // dialog.
        if (this.inputDialog.isVisible()) {
            String text = this.inputDialog.getText().trim();
            if (!text.isEmpty()) {
                // Text that does not parse shows a message without an input field. Empty input
                // just closes the dialog.
                IpPortOptional ipPort = IpPortOptional.tryParse(text);
                if (ipPort == null) {
                    this.showDialog(this._miscProvider.getLocalizer().translate("_UI_ServerBrowser_Invalid"), false);
                } else {
                    // If a favorite with this address already exists, its stored data is reused,
                    // and doAddFav then reports it as already favored.
                    ServerDataDto dto = MiscLINQ.firstOrDefault(
                            this._miscProvider.getFavoritesServers(),
                            x -> x.has(ipPort.IpAddress, ipPort.Port)
                    );
                    if (dto == null)
                        dto = new ServerDataDto(ipPort.IpAddress, ipPort.Port);

                    this.doAddFav(dto);
                }
            }
        }

        MiscAWT.repaintWindow(this);
    }

    private ServerDataDto getFavData() {
        // Needs a selection; with none, getSelectedValue returns null and this call fails.
        return this.listView.getSelectedValue().getServerData();
    }

    @Override
    public void addFav() {
        // In favorites mode, the user types an address instead of favoriting the selection.
        if (this._surrogate.isFavoriteMode()) {
            this.showDialog(this._miscProvider.getLocalizer().translate("_UI_ServerBrowser_NewFav"), true);

            return;
        }

        if (this.listView.getSelectedValue() == null)
            return;

        this.doAddFav(this.getFavData());
    }

    private void doAddFav(ServerDataDto fav) {
        List<ServerDataDto> favs = this._miscProvider.getFavoritesServers();
        // Duplicates are matched on IP and port through has, so the same address is never stored
        // twice.
        if (MiscLINQ.firstOrDefault(favs, x -> x.has(fav.IP, fav.Port)) != null) {
            this.showDialog(this._miscProvider.getLocalizer().translate("_UI_ServerBrowser_AlreadyFaved"), false);

            return;
        }

        // The changed list is written back through setFavoritesServers before the message is shown
        // and the favorites refreshed.
        favs.add(fav);
        this._miscProvider.setFavoritesServers(favs);
        this.showDialog(this._miscProvider.getLocalizer().translate("_UI_ServerBrowser_Faved"), false);
        this.refreshFavorites();
    }

    @Override
    public void removeFav() {
        ServerDataDto fav = this.getFavData();
        List<ServerDataDto> favs = this._miscProvider.getFavoritesServers();
        // Removes the first favorite matching the selected entry's IP and port. If nothing
        // matches, a fixed text that is not translated is shown.
        if (MiscLINQ.tryGetAndRemove(favs, x -> x.has(fav.IP, fav.Port)) != null) {
            this._miscProvider.setFavoritesServers(favs);
            this.showDialog(this._miscProvider.getLocalizer().translate("_UI_ServerBrowser_Unfaved"), false);
            this.refreshFavorites();
        }
        else
            this.showDialog("fix your code", false);
    }

    private void refreshFavorites() {
        // The favorites view is refreshed only while it is showing.
        if (this._surrogate.isFavoriteMode())
            this._surrogate.refreshFavorites();
    }

    protected JPanel createDialog() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK, 2), new EmptyBorder(10, 10, 10, 10)));
        panel.setBackground(Color.GRAY);
        // Being a focus cycle root keeps Tab moving between the dialog's own field and button.
        panel.setFocusCycleRoot(true);
        return panel;
    }

    protected JLabel createDialogLabel() {
        return new JLabel();
    }

    protected JTextField createDialogInput() {
        JTextField tf = new JTextField();
        return tf;
    }

    /**
     * The handler runs on the event thread when the button is pressed; this is the point to
     * override for a different button style.
     */
    protected JComponent createDialogButton(String text, Runnable onClick) {
        JButton btn = new JButton(text);
        btn.addActionListener(evt -> {
            onClick.run();
        });
        return btn;
    }
}
