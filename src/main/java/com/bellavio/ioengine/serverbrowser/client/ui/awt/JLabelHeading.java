/*
 * Builds the Swing widget for one server-browser column heading: a label whose text and tooltip
 * follow the localizer, whose mouse presses fire the heading's click event, and whose look follows
 * the SortDescending value. The constructor registers each binding through addDisposable and wraps
 * the finished widget once, which getComponent then returns.
 */
package com.bellavio.ioengine.serverbrowser.client.ui.awt;

import com.bellavio.helpers.localizer.ILocalizer;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.ioengine.serverbrowser.client.ui.HeadingModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class JLabelHeading extends HeadingModel<SwingComponent> {

    /**
     * Used by every heading except "Clear": an etched outline plus 4 pixels of padding on each
     * side.
     */
    private static final Border STANDARD_BORDER = BorderFactory.createCompoundBorder(      
      BorderFactory.createEtchedBorder(new Color(70,70,70), new Color(30,30,30)),
      BorderFactory.createEmptyBorder(4, 4, 4, 4)
    );
  
  private final JLabel label;
  private final SwingComponent component;
  private final Icon iconSortAscending, iconSortDescending;
  
  public JLabelHeading(final String name, final ILocalizer translator, final Icon iconSortAscending, final Icon iconSortDescending) {
    super(name, translator);
    this.iconSortAscending = iconSortAscending;
    this.iconSortDescending = iconSortDescending;
    this.label = new JLabel();    
    this.label.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) { fireClicked(); } } );
    this.label.setForeground(Color.WHITE);
    this.label.setBackground(Color.GRAY);
    // The key comes from the heading name; a heading named "Ping" reads
    // _UI_ServerBrowser_Label_Ping, and its tooltip reads the same key with _TT added.
    addDisposable(translator.bind ("_UI_ServerBrowser_Label_"+name, label::setText));
    addDisposable(translator.bind ("_UI_ServerBrowser_Label_"+name+"_TT", label::setToolTipText));
    addDisposable(SortDescending.bind(this::setSortOrder));
    
    // The "Clear" heading is shown as a raised button inside a padded panel
    JComponent component;
    // Only the name decides the layout; any other name gets the plain bordered label.
    if("Clear".equals(name)) {
      this.label.setHorizontalAlignment(SwingConstants.CENTER);
      this.label.setBorder(BorderFactory.createRaisedBevelBorder());
      JPanel panel = new JPanel(new BorderLayout());
      panel.setOpaque(false);
      panel.setBorder(new EmptyBorder(5,5,5,5));
      panel.add(this.label, BorderLayout.CENTER);
      component = panel;
    } else {
      this.label.setBorder(STANDARD_BORDER);
      component = this.label;
    }
    this.component = new SwingComponent(component);
  } 
  
  /**
   * A null value means nothing is sorted, which is the only time "Clear" stays visible. On other
   * headings, sorting makes the label opaque so the gray background shows, and true picks the
   * descending icon.
   */
  protected void setSortOrder(Boolean sortDescending) {
    if("Clear".equals(Name))
      this.label.setVisible(sortDescending == null);
    else if(sortDescending == null) {
      this.label.setOpaque ( false );
      this.label.setIcon(null);
    } else {
      this.label.setOpaque ( true );
      this.label.setIcon(sortDescending ? iconSortDescending : iconSortAscending);
    }
    // Repaints the window around the label so the change is shown at once.
    MiscAWT.repaintWindow(this.label);
  } 

  @Override
  public SwingComponent getComponent() { return component; }

}
