package com.bellavio.iogame.updateoverlay;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.game.ITicking;
import com.bellavio.ioengine.game.NetworkGame;

import java.awt.Desktop;
import java.awt.Font;
import java.net.URI;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.swing.JLabel;

/**
 * Shows the "new version available" banner: it slides in at the top of the window and offers the
 * download page and a close button.
 */
public class UpdateOverlayService
{
	/**
	 * Creates the labels of the banner, so that they look like the game's own.
	 */
	public Supplier<JLabel> LabelFactory = JLabel::new;
	/**
	 * This stays null until makeFonts; the labels then keep their factory font.
	 */
	public Font FontGameName;
	Font fontText;

	private final NetworkGame<?, ?, ?, ?> _game;
	private final ITicking _ticker;
	private final String _url;
	private final Runnable _clickSound;
	private final BiConsumer<UpdateOverlay, Boolean> _setVisible;

	public UpdateOverlayService(NetworkGame<?, ?, ?, ?> game, ITicking ticker, String url, Runnable clickSound, BiConsumer<UpdateOverlay, Boolean> setVisible)
	{
		_game = game;
		_ticker = ticker;
		_url = url;
		_clickSound = clickSound;
		_setVisible = setVisible;
	}

	public void makeFonts(Font base)
	{
		// Both fonts are 13 pt from the same base; the game name and the links are bold.
		fontText = base.deriveFont(Font.PLAIN, 13);
		FontGameName = base.deriveFont(Font.BOLD, 13);
	}

	/**
	 * Shows the banner for the new version; it slides in over the next ticks.
	 */
	public void showAsync(String newVersion)
	{
		UpdateOverlay overlay = new UpdateOverlay(this, _game.Localizer, newVersion);
		// The banner is shown while still above the edge; ticking then slides it in.
		_setVisible.accept(overlay, true);
		_ticker.addTickable(overlay);
	}

	void openDownload(UpdateOverlay overlay)
	{
		_clickSound.run();
		try
		{
			// Every failure, Errors included, is only logged.
			Desktop.getDesktop().browse(new URI(_url));
		}
		catch (Exception | Error ex)
		{
			Log.UI.warning("Cannot open " + _url + ": " + ex);
		}
		// The banner closes whether or not the browser opened.
		_setVisible.accept(overlay, false);
	}

	void close(UpdateOverlay overlay)
	{
		_clickSound.run();
		_setVisible.accept(overlay, false);
	}
}
