package com.bellavio.ioengine.serverbrowser.client.ui;

import com.bellavio.ioengine.serverbrowser.BaseServerInfo;
import com.bellavio.ioengine.serverbrowser.client.ServerEntry;
import com.bellavio.ioengine.serverbrowser.client.ServerListModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractListModel;

/**
 * The entries of a {@link ServerListModel}, sorted by the current sort column in its heading's
 * direction. A column without sorter keeps the model's order. Follows the model's changes;
 * {@link #update()} re-sorts after the sort column or direction changed.
 * @param <T> The extended {@link BaseServerInfo} type
 */
public class SortedServerList<T extends BaseServerInfo> extends AbstractListModel<ServerEntry<T>> {
    private static final long serialVersionUID = 1L;

    private final ServerListModel<T> _model;
    private final Supplier<? extends Column<?, T>> _currentSortColumn;
    private List<ServerEntry<T>> _sorted = new ArrayList<>();

    public SortedServerList(ServerListModel<T> model, Supplier<? extends Column<?, T>> currentSortColumn) {
        _model = model;
        _currentSortColumn = currentSortColumn;
        model.Changed.register(this::update);
        update();
    }

    public void update() {
        int oldSize = _sorted.size();
        // Sorting works on a copy, so the model's own list keeps its order.
        List<ServerEntry<T>> sorted = new ArrayList<>(_model.getEntries());
        Column<?, T> column = _currentSortColumn.get();
        if(column != null && column.Sorter != null) {
            Boolean descending = column.HeadingModel.SortDescending.get();
            // A heading without a direction leaves the model's order even when the column has a
            // sorter.
            if(descending != null) {
                Comparator<ServerEntry<T>> sorter = column.Sorter;
                // List.sort is stable, so entries that compare equal keep the model's order.
                sorted.sort(descending ? sorter.reversed() : sorter);
            }
        }
        // The new list is swapped in before any event fires, so listeners that call getSize or
        // getElementAt see the new list.
        _sorted = sorted;

        int size = sorted.size();
        // Only the size difference is reported as removed or added, at the end. All remaining rows
        // are then reported as changed, since sorting can move any of them. From 5 to 3 entries:
        // rows 3 to 4 are removed and rows 0 to 2 changed.
        if(size < oldSize) fireIntervalRemoved(this, size, oldSize - 1);
        else if(size > oldSize) fireIntervalAdded(this, oldSize, size - 1);
        if(size > 0) fireContentsChanged(this, 0, size - 1);
    }

    @Override
    public int getSize() { return _sorted.size(); }

    @Override
    public ServerEntry<T> getElementAt(int index) { return _sorted.get(index); }

}
