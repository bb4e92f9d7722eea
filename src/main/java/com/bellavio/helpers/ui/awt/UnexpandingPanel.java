/*
 * A Swing panel with no layout manager that stretches every child to the panel's full bounds
 * whenever it is resized or laid out. Its minimum, preferred and maximum sizes come from the
 * superclass, but each width and height can be overridden on its own. A null override keeps the
 * superclass value. setLayout is overridden to do nothing, so the null layout set in the
 * constructor stays in place.
 */
package com.bellavio.helpers.ui.awt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

// panel without a layout manager: children span the whole area, sizes may be overridden
public class UnexpandingPanel extends JPanel {
  private static final long serialVersionUID = 1L;
  
  /**
   * Holds one optional override per dimension; null means no override for that dimension.
   */
  private static final class SizeDim {
    Integer width;
    Integer height;
    
    public void put(Integer w, Integer h) {
      this.width = w;
      this.height = h;
    }
  }
  
  private final SizeDim sizeMin = new SizeDim();
  private final SizeDim sizeMax = new SizeDim();
  private final SizeDim sizePreferred = new SizeDim();
  
  public UnexpandingPanel() {
    // Calls the superclass directly because this class's setLayout ignores its argument.
    super.setLayout(null);
    setOpaque(false);
  }
  
  public UnexpandingPanel(Component c) {
    this();
    add(c);
  }
  
  public UnexpandingPanel(Component c, Integer width, Integer height) {
    this();
    add(c);
    // setOverrideSize pins the minimum, preferred and maximum sizes to the same values.
    setOverrideSize(width, height);
  }
  
  // the layout is fixed, setting a layout manager is ignored
  @Override
  public void setLayout(LayoutManager m) {
    
  }
  
  @Override
  public void setSize(int width, int height) {
    super.setSize(width, height);
    // Runs after the superclass call so that getWidth and getHeight already return the new size.
    relayout();
  }
  
  @Override
  public void setSize(Dimension dim) {
    super.setSize(dim);
    relayout();
  }
  
  @Override
  public void doLayout() {
    super.doLayout();
    relayout();
  }
  
  /**
   * Every child gets the bounds (0, 0, width, height), so all children overlap and cover the whole
   * panel.
   */
  private void relayout() {
    for(Component child : getComponents()) {
      child.setBounds(0, 0, getWidth(), getHeight());
    }
  }
  
  public void setPreferredSize(Integer width, Integer height) {
    sizePreferred.put(width, height);
    // invalidate makes the container ask for the sizes again on its next layout.
    invalidate();
  }
  
  public void setMinimumSize(Integer width, Integer height) {
    sizeMin.put(width, height);
    invalidate();
  }
  
  public void setMaximumSize(Integer width, Integer height) {
    sizeMax.put(width, height);
    invalidate();
  }
  
  public void setOverrideSize(Integer width, Integer height) {
    this.setPreferredSize(width, height);
    this.setMinimumSize(width, height);
    this.setMaximumSize(width, height);
  }
  
  /**
   * Changes the given Dimension in place. Example: an override of (120, null) on (80, 30) gives
   * (120, 30).
   */
  private static Dimension applySize(Dimension original, SizeDim override) {
    if(override.width != null) original.width = override.width;
    if(override.height != null) original.height = override.height;
    
    return original;
  }
  
  @Override
  public Dimension getPreferredSize() {
    return applySize(super.getPreferredSize(), sizePreferred);
  }
  
  @Override
  public Dimension getMinimumSize() {
    return applySize(super.getMinimumSize(), sizeMin);
  }
  
  @Override
  public Dimension getMaximumSize() {
    return applySize(super.getMaximumSize(), sizeMax);
  }
}
