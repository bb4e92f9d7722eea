/*
 * Shows the intro image on a black background and plays the intro theme once from init, except in
 * a dedicated game. A mouse press on the image asks the user interface to skip the intro. Reset
 * flushes the shared intro image and clears it.
 */
package com.bellavio.secag.client.ui.screens;

import com.bellavio.helpers.audio.wav.SimpleSound;
import com.bellavio.helpers.datasource.Resource;
import com.bellavio.helpers.ui.awt.Picture;
import com.bellavio.secag.client.ui.MediaLib;
import com.bellavio.secag.client.ui.UserInterface;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

public class IntroScreen extends Screen {
	private static final long serialVersionUID=1L;


	private final Picture pic;

	public IntroScreen(UserInterface ui) {
		super(ui);
		setBackground(Color.BLACK);
//		logo
		pic=new Picture(MediaLib.intro);
		// The image is sized to its own width and height, so it must be loaded before this screen
		// is built.
		pic.setBounds(75,100,MediaLib.intro.getWidth(),MediaLib.intro.getHeight());
		pic.addMouseListener(new MouseAdapter(){
			@Override
			public void mousePressed(MouseEvent e) {
				uif.skipIntro();
			}
		});
		add(pic);
	}

	@Override
	public void init() {
		if (!uif.getGame().isDedicated()){
			try {
				SimpleSound.playOnce(new Resource("/res/sound/sfx/iotheme.wav"));
			} catch (IOException e) {e.printStackTrace();}
		}
	}

	@Override
	public void reset() {
		super.reset();

		MediaLib.intro.flush();
		// After reset the shared image is null, so building another IntroScreen would throw when
		// it reads the image size.
		MediaLib.intro=null;
	}

}
