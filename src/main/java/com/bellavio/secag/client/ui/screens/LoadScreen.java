package com.bellavio.secag.client.ui.screens;

import com.bellavio.secag.client.ui.CenterLabel;
import com.bellavio.secag.client.ui.MediaLib;
import com.bellavio.secag.client.ui.UserInterface;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * simple screen with the intention to inform user, that client hasnt crashed during loading ;)
 */
public class LoadScreen extends Screen {

	private static final long serialVersionUID=1L;


	/**
	 * Gray background with one centered loading label covering the full 800 by 600 area.
	 */
	public LoadScreen(UserInterface ui) {
		super(ui);

//		background
		setBackground(Color.GRAY);

//		waiting label
		JLabel laden=new CenterLabel(localizer,"_UI_Loading",0,0,UserInterface.APP_WIDTH,UserInterface.APP_HEIGHT);
		laden.setForeground(Color.BLACK);
		laden.setFont(MediaLib.fontLoading);
		add(laden);

	}

}
