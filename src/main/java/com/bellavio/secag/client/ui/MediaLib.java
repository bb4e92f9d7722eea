/*
 * Static store for client media: images, fonts, sound effects and pawn coordinates on the board,
 * shared with the UI classes as plain static fields. loadImportant must run first, because
 * component constructors read the fonts it creates; load then fills in the images, sounds and map
 * data. Sounds are declared up front as named entries whose clips load attaches later, so play can
 * be called at any time and stays silent until a clip exists.
 */
package com.bellavio.secag.client.ui;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.audio.wav.SimpleSound;
import com.bellavio.helpers.awt.MiscImg;
import com.bellavio.helpers.datasource.Resource;
import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.iogame.assets.ImageLoader;
import com.bellavio.secag.Shared;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MediaLib
{
	private MediaLib() { }
	
	/**
	 * All image fields stay null until load runs; with dedi set, only intro, background,
	 * background2, buttonBackground and title are ever assigned.
	 */
	public static BufferedImage
		icon, background, background2, title,
		ai, map, tresor,
		intro,
		scoreEnd, guiLine, secPapLine,
		kick[], ready[], cards[], upndown[],
		agents[], events[], halos[], score[],
		/** 0 is normal, 1 when pressed, 2 when disabled; 3 for background panels */
		buttonBackground[];
	public static Font
		fontLoading,
		fontMMCopyright,
		fontTitle,
		fontLabel,
			fontLabelSmall, fontLabelVerySmall,
		fontInput,
			fontInputSmall, fontInputVerySmall,
		fontButton,
		fontPing, fontChat,
		fontPlayerList,
		fontBigEnd,
		fontExposed, fontPoints, fontStats,
		fontStatsBig,
		fontSBHead, fontSBEntry,
		fontIngameFS;
	
	/**
	 * Filled by sound() while the static initializers run; load consumes the list and then drops
	 * it.
	 */
	private static List<Sound> sounds = new ArrayList<Sound>();
	
	public static final class Sound
	{	
		private Sound(String filename, int count)
			{ Filename = filename; Count = count; }
		private final String Filename;
		private final int Count;
		/**
		 * Stays null if no clip was loaded, and play treats that as silence.
		 */
		private SimpleSound Sound;
		public void play() { if (Sound != null) Sound.play(); }
	}
	private static Sound sound(String filename, int count)
	{
		Sound sound = new Sound(filename, count);
		sounds.add(sound);
		return sound;
	}
	/**
	 * These initializers call sound(), so they must stay below the sounds list: static fields
	 * initialize in textual order, and the list would otherwise still be null.
	 */
	public static final Sound
		SoundSecretPaper	= sound("hctip2", 1),
		SoundChat			= sound("chat2", 2),
		SoundClick			= sound("click3", 2),
		SoundJoin			= sound("join", 2),
		SoundLeave			= sound("leave", 2),
		SoundDice			= sound("dice", 1),
		SoundMove			= sound("move3", 2),
		SoundSafePlaced	= sound("safeplaced", 1),
		SoundSafeOpened	= sound("safe2", 1),
		SoundGameOver		= sound("jingle2", 1);
	
	/** First index is for the country, second one is the number of the pawn **/
	public static Point[][] mapCoords;
	
	public static void loadImportant() throws IOException, FontFormatException
	{
		icon = MiscImg.loadImage("/res/gfx/icon.png");
		
		// Every font is derived from this one base face and differs only in style and point size.
		Font fontBase = MiscAWT.loadFontRegister("/res/sansation.ttf");
		fontLoading     			= fontBase.deriveFont(Font.BOLD,		50f);
		fontMMCopyright 			= fontBase.deriveFont(Font.ITALIC,	20f);
		fontTitle       			= fontBase.deriveFont(Font.BOLD,		40f);
		fontLabel	    			= fontBase.deriveFont(Font.ITALIC,	30f);
		fontLabelVerySmall		= fontBase.deriveFont(Font.ITALIC,	16f);
		fontLabelSmall  			= fontBase.deriveFont(Font.ITALIC,	22f);
		fontInput       			= fontBase.deriveFont(Font.PLAIN,	28f);
		fontInputSmall  			= fontBase.deriveFont(Font.PLAIN,	25f);
		fontInputVerySmall 		= fontBase.deriveFont(Font.PLAIN,	20f);
		fontButton      			= fontBase.deriveFont(Font.PLAIN,	30f);
		fontPing        			= fontBase.deriveFont(Font.PLAIN,	16f);
		fontChat        			= fontBase.deriveFont(Font.PLAIN,	14f);
		fontPlayerList  			= fontBase.deriveFont(Font.ITALIC,	14f);
		fontStats        			= fontBase.deriveFont(Font.ITALIC,	10f);
		fontStatsBig	 			= fontBase.deriveFont(Font.BOLD,		12f);
		fontBigEnd      			= fontBase.deriveFont(Font.ITALIC|Font.BOLD,	25f);
		fontExposed    			= fontBase.deriveFont(Font.PLAIN, 	14f);
		fontPoints       			= fontBase.deriveFont(Font.ITALIC, 	14f);
		fontSBHead						= fontBase.deriveFont(Font.BOLD, 	20f);
		fontSBEntry						= fontBase.deriveFont(Font.PLAIN, 	16f);
		fontIngameFS					= fontBase.deriveFont(Font.PLAIN, 	 8f);
	}
	
	// Loads the remaining media; a dedicated server skips the client-only images and sounds
	public static void load(boolean devmode, boolean dedi) throws IOException
	{
		ImageLoader img;
		img = new ImageLoader("/res/gfx/");
		intro					= img.load("bellavio.png");
		background			= img.load("background.jpg");
		background2			= img.load("background2.jpg");
		// Loaded whatever the value of dedi, unlike the images inside the branch below.
		buttonBackground	= img.load1DLeaky("background3.jpg", 1, 4);
		title					= img.load("title.png");
		if (!dedi)
		{
			ai						= img.load("ai.png");
			map					= img.load("map.png");
			tresor				= img.load("tresor.png");
			secPapLine			= img.load("secpapline.png");
			guiLine				= img.load("guiline.png");
			scoreEnd				= img.load("scoreend.png");
			kick					= img.load1DLeaky("kick.png", 2, 1);
			ready					= img.load1DLeaky("ready.png", 3, 1);
			cards					= img.load1DLeaky("cards.png", 7, 1);
			score					= img.load1DLeaky("score.png", 1, 7);
			agents				= img.load1DLeaky("agents.png", 7, 1);
			halos					= img.load1DLeaky("halos.png", 7, 1);
			upndown				= img.load1DLeaky("upndown.png", 2, 2);
			events				= img.load1DLeaky("events.png", 5, 1);
			Resource resSounds = new Resource("/res/sound/sfx/");
			for (final Sound sound : sounds)
			{
				// A clip that fails to load is logged and skipped, which leaves that Sound silent
				// while the rest still load.
				try { sound.Sound = SimpleSound.load(resSounds.getSub(sound.Filename + ".wav"), sound.Count); }
				catch (IOException e) { Log.UI.errorShort("Sound " + sound.Filename, e); }
			}
			// The list is released after one pass, so this branch can run only once per process.
			sounds = null;
		}
		mapCoords = new Point[Shared.NUM_HOUSES][8];
		int hn = 0, pn = 0;
		// Each line of mapinfo.txt that is neither blank nor starting with # holds an x,y pair,
		// and the pairs fill the slots in order, eight per house: the ninth such line becomes
		// mapCoords[1][0].
		for (String line: MiscIO.getResourceAsStrings("/res/mapinfo.txt"))
		{
			line = line.trim();
			if (line.length() <= 0)
				{ continue; }
			if (line.charAt(0) == '#')
				{ continue; }
			int ind = line.indexOf(',');
			if (ind == -1)
				{ throw new IOException("Error loading mapinfo: a line has no comma"); }
			if (hn < mapCoords.length) // extra lines beyond the known countries are ignored
			{
				// The text on each side of the first comma is trimmed and parsed, and everything
				// after that comma is taken as y.
				int x = Misc.getAsInt(line.substring(0, ind).trim());
				int y = Misc.getAsInt(line.substring(ind + 1).trim());
				Point p = new Point(x, y);
				mapCoords[hn][pn] = p;
			}
			++pn;
			// Counting continues past the last house, so surplus lines are still read and checked
			// for a comma.
			if (pn == mapCoords[0].length)
				{ pn = 0; ++hn; }
		}
	}
	
	public static void destroy()
	{
		// tryDestroy accepts null, so images that were never loaded, such as ai and map with dedi
		// set, are skipped.
		tryDestroy(icon);
		tryDestroy(background);
		tryDestroy(title);
		tryDestroy(ai);
		tryDestroy(map);
		tryDestroy(kick);
		tryDestroy(ready);
	}
	
	public static void tryDestroy(Image img)
		{ if (img != null) img.flush(); }
	public static void tryDestroy(Image[] imgs)
	{
		if (imgs != null)
			{ for (int i = 0; i < imgs.length; ++i) tryDestroy(imgs[i]); }
	}
	/**
	 * Each row is flushed through the one-dimensional overload, which also skips null rows.
	 */
	public static void tryDestroy(Image[][] imgs)
	{
		if (imgs != null)
			{ for (int i = 0; i < imgs.length; ++i) tryDestroy(imgs[i]); }
	}
	
	public static void playClick() { SoundClick.play(); }
	
}
