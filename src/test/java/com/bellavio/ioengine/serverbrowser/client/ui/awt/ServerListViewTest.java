/*
 * Builds a ServerListView over a ServerListModel with proxy stubs for the game and manager sides,
 * and reads the sorted list back from the JList inside the view's scroll pane. Servers are added
 * as answered entries and column headings are clicked to check the sort order, and the view is
 * laid out at given widths to check how its columns share the space.
 */
package com.bellavio.ioengine.serverbrowser.client.ui.awt;

import com.bellavio.helpers.localizer.Localizer;
import com.bellavio.ioengine.serverbrowser.client.ServerDataDto;
import com.bellavio.ioengine.serverbrowser.client.ServerEntry;
import com.bellavio.ioengine.serverbrowser.client.ServerListModel;
import com.bellavio.ioengine.serverbrowser.client.ui.Column;
import com.bellavio.ioengine.serverbrowser.client.ui.IServerBrowserMiscProvider;
import com.bellavio.ioengine.serverbrowser.client.ui.ServerListViewSurrogate;
import com.bellavio.secag.SecAgServerInfo;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Rectangle;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

import static org.junit.jupiter.api.Assertions.*;

/** The server list view's sorted model (SortedServerList) and column layout (ServerListLayouter). */
class ServerListViewTest {

	private final ServerListModel<SecAgServerInfo> model = new ServerListModel<>();
	private final ServerListView<SecAgServerInfo> view = new ServerListView<>();
	/**
	 * The JList's model, looked up once per test after initialize; it stays null if the view holds
	 * no JScrollPane.
	 */
	private ListModel<ServerEntry<SecAgServerInfo>> sorted;

	/** The game and manager sides: only the localizer is asked for while the view is built. */
	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type) {
		// Every call except getLocalizer answers null, and all calls on one stub share the one
		// Localizer made here.
		Localizer localizer = new Localizer();
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getName().equals("getLocalizer") ? localizer : null);
	}

	@BeforeEach
	@SuppressWarnings("unchecked")
	void initialize() {
		view.initialize(stub(ServerListViewSurrogate.class), model, stub(IServerBrowserMiscProvider.class));
		for (Component c : view.getComponents())
			if (c instanceof JScrollPane)
				sorted = ((JList<ServerEntry<SecAgServerInfo>>) ((JScrollPane) c).getViewport().getView()).getModel();
	}

	/** A server that answered the way ServerBrowserManager records a reply. */
	private ServerEntry<SecAgServerInfo> answered(String name, int ping) {
		SecAgServerInfo info = new SecAgServerInfo();
		info.Name = name;
		ServerEntry<SecAgServerInfo> entry = new ServerEntry<>(info, new ServerDataDto("127.0.0.1", null));
		entry.onAnswered(info, new InetSocketAddress("127.0.0.1", 1), ping, true);
		model.add(entry);
		// Adding the entry is followed by fireInfoReceived, the event that gets a new reply sorted
		// into the list.
		model.fireInfoReceived(entry);
		return entry;
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < sorted.getSize(); i++) names.add(sorted.getElementAt(i).getName());
		return names;
	}

	@Test
	void listIsSortedByTheClickedColumnInItsDirectionAndByNothingForClear() {
		answered("a", 50);
		answered("b", 10);
		answered("c", 30);
		assertEquals(List.of("a", "b", "c"), names(), "Clear, the initial sort column, keeps the model order");

		// Pings are a 50, b 10, c 30, so ascending gives b, c, a.
		view.onHeadingClick(view.columnPing);
		assertEquals(List.of("b", "c", "a"), names(), "ping sorts ascending first");
		// d's ping of 20 places it between b and c.
		answered("d", 20);
		assertEquals(List.of("b", "d", "c", "a"), names(), "a new reply is sorted in");

		view.onHeadingClick(view.columnPing);
		assertEquals(List.of("a", "c", "d", "b"), names(), "a second click flips the direction");

		view.onHeadingClick(view.columnClear);
		assertEquals(List.of("a", "b", "c", "d"), names());
	}

	private List<Integer> headingWidths(int width) {
		// doLayout runs the layout directly, so no window has to be shown.
		view.setSize(width, 400);
		view.doLayout();
		List<Integer> widths = new ArrayList<>();
		int right = 0;
		for (Column<SwingComponent, ?> column : view.columns) {
			Rectangle heading = column.HeadingModel.getComponent().UI.getBounds();
			assertEquals(right, heading.x, "columns meet without gaps");
			// A column with a cell component must give it the heading's width.
			if (column.Component != null) assertEquals(heading.width, column.Component.UI.getWidth());
			right = heading.x + heading.width;
			widths.add(heading.width);
		}
		return widths;
	}

	@Test
	void eachColumnGetsItsMinimumAndTheRestIsSharedByFraction() {
		// Status, Name, Players, OpenGame, InProgress, Ping, Clear: minimums 35 200 80 45 45 70 30 (505),
		// fractions 0 .20 .10 0 0 .05 0 of the 495 left over
		assertEquals(List.of(35, 483, 221, 45, 45, 141, 30), headingWidths(1000));
		assertEquals(List.of(35, 200, 80, 45, 45, 70, 30), headingWidths(300), "too narrow: each keeps its minimum");
	}

}
