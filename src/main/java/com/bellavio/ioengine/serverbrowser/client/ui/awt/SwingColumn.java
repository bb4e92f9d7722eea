/*
 * Adapts the generic Column to Swing by wrapping the given JComponent in a SwingComponent and
 * passing every other argument unchanged to the Column constructor.
 */
package com.bellavio.ioengine.serverbrowser.client.ui.awt;

import com.bellavio.ioengine.serverbrowser.BaseServerInfo;
import com.bellavio.ioengine.serverbrowser.client.ServerEntry;
import com.bellavio.ioengine.serverbrowser.client.ui.Column;
import com.bellavio.ioengine.serverbrowser.client.ui.HeadingModel;

import java.util.Comparator;
import java.util.function.Consumer;

import javax.swing.JComponent;

/**
 * Swing/AWT implementation for a {@link Column}.
 * @param <T> The extended {@link BaseServerInfo} type
 */
public class SwingColumn<T extends BaseServerInfo> extends Column<SwingComponent,T> {

    public SwingColumn(HeadingModel<SwingComponent> headingModel, float minimumSize, float fractionSize, Comparator<ServerEntry<T>> sorter, JComponent component, Consumer<ServerEntry<T>> valueSetter, int addIndex, boolean defaultSortDescending) {
        // A null component stays null rather than becoming a SwingComponent whose UI is null.
        super(headingModel, minimumSize, fractionSize, sorter, component == null ? null : new SwingComponent(component), valueSetter, addIndex, defaultSortDescending);
    }

}
