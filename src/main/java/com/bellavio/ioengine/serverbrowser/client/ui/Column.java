package com.bellavio.ioengine.serverbrowser.client.ui;

import com.bellavio.ioengine.serverbrowser.BaseServerInfo;
import com.bellavio.ioengine.serverbrowser.client.ServerEntry;

import java.util.Comparator;
import java.util.function.Consumer;

/**
 * A column of the server list: heading, width rule, sort order and cell component.
 * Columns are ordered by their ordering index, then by the order they were added in.
 * @param <C> The toolkit's component type
 * @param <T> The extended {@link BaseServerInfo} type
 */
public class Column<C extends IComponent, T extends BaseServerInfo> implements Comparable<Column<C, T>> {

    public final HeadingModel<C> HeadingModel;
    /** The cell component, null if the column shows no value */
    public final C Component;
    /** Width: at least MinimumSize, plus this column's FractionSize share of the width left over */
    public final float MinimumSize, FractionSize;
    /** null if the column does not sort (the list keeps its order) */
    public final Comparator<ServerEntry<T>> Sorter;
    public final boolean DefaultSortDescending;

    private final Consumer<ServerEntry<T>> _valueSetter;
    private final int _addIndex;
    /**
     * Stays 0 until set, so unset columns sort among themselves by add order.
     */
    private int _orderingIndex;

    public Column(HeadingModel<C> headingModel, float minimumSize, float fractionSize, Comparator<ServerEntry<T>> sorter, C component, Consumer<ServerEntry<T>> valueSetter, int addIndex, boolean defaultSortDescending) {
        HeadingModel = headingModel;
        MinimumSize = minimumSize;
        FractionSize = fractionSize;
        Sorter = sorter;
        Component = component;
        _valueSetter = valueSetter;
        _addIndex = addIndex;
        DefaultSortDescending = defaultSortDescending;
    }

    public void setOrderingIndex(int orderingIndex) { _orderingIndex = orderingIndex; }

    /** Shows the server's value in the cell component */
    public void fireValueSetter(ServerEntry<T> server) {
        // A column without a setter shows nothing; the call does nothing then.
        if(_valueSetter != null) _valueSetter.accept(server);
    }

    @Override
    public int compareTo(Column<C, T> other) {
        // Ties fall back to the add index, e.g. both at ordering 0: add index 1 before add index
        // 2.
        int result = Integer.compare(_orderingIndex, other._orderingIndex);
        return result != 0 ? result : Integer.compare(_addIndex, other._addIndex);
    }

}
