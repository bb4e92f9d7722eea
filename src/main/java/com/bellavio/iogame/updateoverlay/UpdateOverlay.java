/*
 * Builds the update banner as a null-layout panel of four labels from the service's label factory,
 * the download and close labels calling back into the service on click. It starts one height above
 * the top edge, and each tick moves it down until it is fully shown after SLIDE_TICKS ticks.
 * setNonTickMode puts it in place at once instead.
 */
package com.bellavio.iogame.updateoverlay;

import com.bellavio.helpers.game.ITickable;
import com.bellavio.helpers.localizer.ILocalizer;
import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The banner of {@link UpdateOverlayService}: game name, the new version, a download link and a
 * close button in one row at the top of the window.
 */
public class UpdateOverlay extends JPanel implements ITickable
{
	private static final long serialVersionUID = 1L;
	private static final int HEIGHT = 40, SLIDE_TICKS = 20;

	private final JLabel _name, _text, _download, _close;
	private int _ticks;

	UpdateOverlay(UpdateOverlayService service, ILocalizer localizer, String newVersion)
	{
		// With no layout manager, the labels appear only where setWindowWidth sets their bounds.
		super(null);
		setBackground(new Color(255, 255, 210));
		setBorder(javax.swing.BorderFactory.createLineBorder(Color.DARK_GRAY));

		_name = add(service, service.FontGameName);
		_name.setText(localizer.translate("_GameName"));
		_text = add(service, service.fontText);
		localizer.bind("_UpdateOverlay_Text", _text::setText, newVersion);
		_download = add(service, service.FontGameName);
		localizer.bind("_UpdateOverlay_Download", _download::setText);
		_close = add(service, service.FontGameName);
		_close.setText("X");

		onClick(_download, () -> service.openDownload(this));
		onClick(_close, () -> service.close(this));
		// Starts hidden above the window, so that tick can slide it in.
		setLocation(0, -HEIGHT);
		setWindowWidth(800);
	}

	private JLabel add(UpdateOverlayService service, java.awt.Font font)
	{
		JLabel label = service.LabelFactory.get();
		// The service's fonts stay null until its makeFonts runs, and then the label keeps the
		// factory's font.
		if (font != null)
			label.setFont(font);
		add(label);
		return label;
	}

	private static void onClick(JLabel label, Runnable action)
	{
		label.setForeground(Color.BLUE);
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		label.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				action.run();
			}
		});
	}

	public void setWindowWidth(int width)
	{
		setBounds(0, getY(), width, HEIGHT);
		_name.setBounds(5, 0, 150, HEIGHT);
		// The text fills the space between the name and the last 190 pixels: at width 800 it spans
		// x 155 to 610.
		_text.setBounds(155, 0, width - 345, HEIGHT);
		_download.setBounds(width - 190, 0, 150, HEIGHT);
		_close.setBounds(width - 40, 0, 40, HEIGHT);
	}

	/**
	 * Shows the banner in place at once, for windows that don't tick (a dedicated server's).
	 */
	public void setNonTickMode()
	{
		// Marking the slide as done makes tick return false without moving the banner.
		_ticks = SLIDE_TICKS;
		setLocation(0, 0);
	}

	@Override
	public boolean tick()
	{
		if (_ticks >= SLIDE_TICKS)
			return false;
		_ticks++;
		// Y steps from -HEIGHT to 0: tick 1 gives 40*1/20-40 = -38, and tick 20 gives 0.
		setLocation(0, HEIGHT * _ticks / SLIDE_TICKS - HEIGHT);
		MiscAWT.repaintWindow(this);
		return true;
	}
}
