/*
 * Swing panel showing a count header above a scrollable vertical list of achievement rows. fill
 * sorts the given list, updates the localized unlocked and total counts, reuses existing
 * AchievementPanel rows in order and creates new ones only for achievements beyond them. It then
 * adds or removes row components until the list panel holds exactly one per achievement. Fonts
 * passed to setFont or setFonts reach the header directly and only the rows created afterwards.
 * dispose releases the localized text and every row.
 */
package com.bellavio.iogame.achievements;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.localizer.LocalizedString;
import com.bellavio.helpers.localizer.Localizer;
import com.bellavio.helpers.ui.awt.UnexpandingPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class AchievementsView extends JPanel implements IDisposable {
	private static final long serialVersionUID = 1L;
	
	protected final Localizer localizer;
	
	private final JPanel panel_list;
	private final JLabel label_numUnlocked;
	private final transient LocalizedString label_numUnlocked_Text;
	
	private final boolean devmode;
	
	private final List<AchievementPanel> achievementPanels = new ArrayList<>();
	
	protected Font fontRegular;
	protected Font fontBold;
	
	public AchievementsView(Localizer localizer, boolean devmode) {
		super(new BorderLayout());
		this.devmode = devmode;

		// Passes the current font through the override so that fontRegular and fontBold are
		// derived before any row is built.
		setFont(getFont());
		
		this.localizer = localizer;
		setOpaque(false);
		setBorder(new EmptyBorder(20, 0, 10, 0));
		
		label_numUnlocked = new JLabel();
		// The two zeros are the initial unlocked and total counts, replaced by setArguments in
		// fill.
		label_numUnlocked_Text = new LocalizedString(localizer, "_Achievements_NumUnlocked", label_numUnlocked::setText, 0, 0);
		label_numUnlocked.setFont(getFont());
		label_numUnlocked.setBorder(new EmptyBorder(0, 0, 10, 0)); // Unlocked legend
		add(label_numUnlocked, BorderLayout.NORTH);
		
		panel_list = new JPanel(null); // UI achievement list
		panel_list.setOpaque(false);
		panel_list.setLayout(new BoxLayout(panel_list, BoxLayout.Y_AXIS));
		
		JScrollPane scroller_list = new JScrollPane(panel_list);
		scroller_list.getVerticalScrollBar().setUnitIncrement(10);
		scroller_list.getViewport().setOpaque(false);
		scroller_list.setOpaque(false);
		
		JPanel panel_listwrapper = new UnexpandingPanel(scroller_list);
		JPanel background = new JPanel(null);
		// Alpha 150 of 255 makes this backdrop a partly transparent black.
		background.setBackground(new Color(0, 0, 0, 150));
		panel_listwrapper.add(background);
		
		add(panel_listwrapper, BorderLayout.CENTER);
		
	}
	
	@Override
	public void setFont(Font font) {
		super.setFont(font.deriveFont(getNormalFontSize()));
		
		Font fontSmaller = font.deriveFont(getSmallFontSize());
		// The small size yields the regular row font, and its bold variant yields the bold row
		// font.
		setFonts(font, fontSmaller, fontSmaller.deriveFont(Font.BOLD));
	}
	
	public void setFonts(Font fontUnlocked, Font fontRegular, Font fontBold) {
		super.setFont(fontUnlocked);
		// Still null when reached from the setFont call in the constructor, which runs before the
		// header label is created.
		if (label_numUnlocked != null)
			label_numUnlocked.setFont(fontUnlocked);
		
		// Read only when fill creates new rows; rows that already exist keep their fonts.
		this.fontRegular = fontRegular;
		this.fontBold = fontBold;
	}

	protected float getNormalFontSize() {
		return 16;
	}
	protected float getSmallFontSize() {
		return 16;
	}
	
	public void fill(List<Achievement> achievements) {
		// Sorts the caller's list in place by Achievement's natural order.
		Collections.sort(achievements);
		
		label_numUnlocked_Text.setArguments(achievements.stream().filter(Achievement::isUnlocked).count(), achievements.size());
		
		Iterator<AchievementPanel> iter = achievementPanels.iterator();
		for (Achievement achievement : achievements) { // Create missing components
			
			AchievementPanel panel;
			// Once existing rows run out, the iterator is set to null so each remaining
			// achievement gets a new row; 3 rows and 5 achievements reuse 3 rows and create 2.
			if (iter != null && iter.hasNext())
				panel = iter.next();
			else {
				iter = null;
				panel = new AchievementPanel(localizer, fontRegular, fontBold);
				achievementPanels.add(panel);
			}
			
			panel.set(achievement, devmode);
		}
		
		
		final int numRowsNeeded = achievements.size();
		// Changes one component per pass, adding the row at the next index or removing the last
		// one, so the list always shows a prefix of achievementPanels; 5 shown and 3 needed
		// removes two rows and stops.
		while (true) {
			final int numRowsAvailable = panel_list.getComponentCount();
			if (numRowsAvailable >= numRowsNeeded) {
				if (numRowsAvailable > numRowsNeeded)
					panel_list.remove(achievementPanels.get(numRowsAvailable - 1).getPanel());
				else
					break;
			} else 
				panel_list.add(achievementPanels.get(numRowsAvailable).getPanel());
		}
		VTask.delay(0).await((Runnable)this::repaint);
	}

	
	
	
	@Override
	public void dispose() {
		label_numUnlocked_Text.dispose();
		achievementPanels.forEach(AchievementPanel::dispose);
		achievementPanels.clear();
	}
}
