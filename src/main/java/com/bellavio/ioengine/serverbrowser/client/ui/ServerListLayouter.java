package com.bellavio.ioengine.serverbrowser.client.ui;

import java.util.List;

/**
 * Lays the columns out side by side: each gets its minimum width, and the width left over is shared
 * by the columns' fractions.
 */
public class ServerListLayouter {

    private final List<? extends Column<?, ?>> _columns;

    public ServerListLayouter(List<? extends Column<?, ?>> columns) { _columns = columns; }

    public void calculateLayout(int width, int headingHeight, int entryHeight) {
        float minimum = 0, fractions = 0;
        for(Column<?, ?> column : _columns) {
            minimum += column.MinimumSize;
            fractions += column.FractionSize;
        }
        // The remainder is never negative: when the width is below the sum of minimums, every
        // column keeps its minimum and the row overflows.
        float rest = Math.max(0, width - minimum);

        float x = 0;
        for(Column<?, ?> column : _columns) {
            // Width 500, minimums 100 and 100, fractions 1 and 3: the rest is 300, so the widths
            // are 175 and 325. Without fractions each column gets only its minimum.
            float columnWidth = column.MinimumSize + (fractions > 0 ? rest * column.FractionSize / fractions : 0);
            // Rounded edges, so the columns meet without gaps
            int left = Math.round(x), right = Math.round(x + columnWidth);
            IComponent heading = column.HeadingModel.getComponent();
            // Only x, width and height are laid out; the current y is kept.
            heading.setBounds(left, heading.getY(), right - left, headingHeight);
            if(column.Component != null) column.Component.setBounds(left, column.Component.getY(), right - left, entryHeight);
            x += columnWidth;
        }
    }

}
