/*
 * Builds the lobby as fixed-pixel components on a background picture: seven player slots, match
 * settings, server info, chat and action buttons. Each settings control sends a command through
 * the client and writes the same value into the local settings. update copies the game state back
 * into every control and slot and decides which buttons are shown and enabled. It runs from init
 * and again whenever the admin flag changes, so only admins can edit settings.
 */
package com.bellavio.secag.client.ui.screens;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.localizer.LocalizedString;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.helpers.ui.awt.Picture;
import com.bellavio.secag.Protocol;
import com.bellavio.secag.Settings;
import com.bellavio.secag.client.GameClient;
import com.bellavio.secag.client.PlayerEntry;
import com.bellavio.secag.client.SecAgGameState;
import com.bellavio.secag.client.ui.BGPanel;
import com.bellavio.secag.client.ui.CenterLabel;
import com.bellavio.secag.client.ui.ChatArea;
import com.bellavio.secag.client.ui.MediaLib;
import com.bellavio.secag.client.ui.MenuButton;
import com.bellavio.secag.client.ui.SecAgCheckbox;
import com.bellavio.secag.client.ui.SecAgSpinner;
import com.bellavio.secag.client.ui.TextInput;
import com.bellavio.secag.client.ui.UserInterface;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.SocketAddress;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class LobbyScreen extends Screen {
	private static final long serialVersionUID=1L;

	private final static Color COLOR_ADMIN=new Color(60,60,0);
	/**
	 * Score targets offered by the limit spinner; the spinner index selects the entry, so index 2
	 * sends limit 41.
	 */
	public final static int[] LIMITS=new int[]{25,30,41,50,60,70,80,90,100,120,150,170,200};

	private final SecAgGameState gs;

	private final PlayerSlot[] slots;
	private final SecAgSpinner<Integer> spinnerPlayers;
	private final SecAgSpinner<Integer> spinnerLimit;
	private final SecAgSpinner<SecretPaperLimitValue> spinnerSecretPaperLimit;
	private final SecAgCheckbox boxUseSecretPaper;
	private final SecAgCheckbox boxOpenGame;
	private final MenuButton buttonQuit;
	private final MenuButton buttonStart;
	private final MenuButton buttonAddAI;
	private final MenuButton buttonReady;

	private final CenterLabel labelSecretPaperLimit;
	private final CenterLabel labelVersion;
	private final CenterLabel labelIP;
	private final CenterLabel labelOpenGame;

	private final TextInput textVersion;
	private final TextInput textIP;
	private final TextInput textChat;
	private final LocalizedString strTextVersion;

	private final ChatArea chatArea;



	/**
	 * All three entries always hold the same number, the current secret-paper points, so the
	 * spinner shows that value at any index. Only the change of index is read, as a step of one
	 * tenth in the quota.
	 */
	private final SecretPaperLimitValue[] secretPaperLimitFakeList={new SecretPaperLimitValue(),new SecretPaperLimitValue(),new SecretPaperLimitValue()};
	/**
	 * Index the spinner was last reset to: 0 when the ratio is 0, 2 when it is 1, and 1 otherwise.
	 * It is compared with the current index to detect an arrow step.
	 */
	private int secretPaperLimitStartChoice;




	public LobbyScreen(UserInterface ui, SecAgGameState gamestate) {
		super(ui);

		gs=gamestate;

//		background
		Picture base=new Picture(MediaLib.background);
		base.setBounds(0,0,UserInterface.APP_WIDTH,UserInterface.APP_HEIGHT);
		add(base);

		GameClient client=uif.getClient();
		Settings settings=gs.getGame().Settings;


//		aktive Spieler
		JPanel panelSlots=new JPanel(null);
		panelSlots.setOpaque(false);
		panelSlots.setBounds(0,0,500,360);
		base.add(panelSlots);
		// Seven slots are always built; update hides those at or beyond the maximum player count.
		slots=new PlayerSlot[7];
		for (int index=0;index<slots.length;++index){
			slots[index]=new PlayerSlot(index);
			slots[index].setBounds(10,10+index*50,480,40);
			panelSlots.add(slots[index]);
		}


//		Anzahl Spieler
		base.add(new CenterLabel(localizer,"_UI_Lobby_Players",500,10,150,35,SwingConstants.LEFT));

		spinnerPlayers=new SecAgSpinner<>(650,10,140,35,Misc.boxIntArray(Misc.range(2,7)),0);
		spinnerPlayers.addActionListener(evt->{
			int num=spinnerPlayers.getChoiceIndex()+2;
			// Each settings listener sends its command to the server and also writes the value
			// into the local settings.
			client.sendCommandIfFullyConnected("maxplayers "+num);
			settings.setMaxPlayers(num);
		});
		base.add(spinnerPlayers);


//		Sekretpapptie im Kleinen
		base.add(new CenterLabel(localizer,"_UI_Lobby_SecPap",500,60,250,35,SwingConstants.LEFT));

		boxUseSecretPaper=new SecAgCheckbox(755,60,35,35,false);
		boxUseSecretPaper.addActionListener(evt->{
			boolean is=boxUseSecretPaper.isChecked();
			client.sendCommandIfFullyConnected("secpap "+(is?1:0));
			settings.setUseSecretPaper(is);
		});
		base.add(boxUseSecretPaper);


//		open game
		labelOpenGame=new CenterLabel(localizer,"_UI_Lobby_OpenGame",500,110,250,35,SwingConstants.LEFT);
		base.add(labelOpenGame);

		boxOpenGame=new SecAgCheckbox(755, 110, 35, 35, false);
		boxOpenGame.addActionListener(evt->{
			boolean is=boxOpenGame.isChecked();
			client.sendCommandIfFullyConnected("opengame "+(is?1:0));
			settings.setOpenGame(is);
		});
		base.add(boxOpenGame);


//		zu erreichende Punktzahl
		base.add(new CenterLabel(localizer,"_UI_Lobby_Limit",500,160,150,35,SwingConstants.LEFT));

		spinnerLimit=new SecAgSpinner<>(650,160,140,35,Misc.boxIntArray(LIMITS),0);
		spinnerLimit.addActionListener(evt->{
			int num=LIMITS[spinnerLimit.getChoiceIndex()];
			client.sendCommandIfFullyConnected("limit "+num);
			settings.setLimit(num);
		});
		base.add(spinnerLimit);


//		Punktzahl für Sekretpapptie im Kleinen
		labelSecretPaperLimit=new CenterLabel(localizer,"_UI_Lobby_SecPapAt",500,210,150,35,SwingConstants.LEFT);
		base.add(labelSecretPaperLimit);

		spinnerSecretPaperLimit=new SecAgSpinner<>(650,210,140,35,secretPaperLimitFakeList,0);
		spinnerSecretPaperLimit.addActionListener(evt->{

			int choice=spinnerSecretPaperLimit.getChoiceIndex();
			int startChoice=secretPaperLimitStartChoice;
			if (choice!=startChoice){	//choice changed via arrow keys

				// Current quota in tenths plus the step: with 20 of 50 points the ratio 0.4 rounds
				// to 4 and the start index is 1, so moving to index 2 gives (4+2-1)/10 = 0.5.
				float num=(Math.round(Misc.clamp(gs.pointsForSecretPaper/(float)gs.pointsForGameover,0,1)*10)+choice-startChoice)/10f;

//				send new secpap_quota
				client.sendCommandIfFullyConnected("secpap_quota "+num);
				// Afterwards the spinner is rebuilt around a start index, so the next arrow press
				// is again measured from there.
				settings.setSecretPaperQuota(num);

//				reset spinner to the new values
				setSpinnerSecretPaperLimit();

			}

		});
		base.add(spinnerSecretPaperLimit);


//		Serverversion
		labelVersion=new CenterLabel(localizer,"_UI_Lobby_ServerVersion",500,260,290,35,SwingConstants.LEFT);
		labelVersion.setFont(MediaLib.fontLabelSmall);
		base.add(labelVersion);

		textVersion=new TextInput(500,295,290,35);
		// The version text comes from a localized template whose single argument starts empty and
		// is filled with the server version by init.
		strTextVersion=new LocalizedString(localizer,"_UI_Lobby_Version",textVersion::setText,new Object[]{""});
		textVersion.setRenderBG(false);
		textVersion.setEditable(false);
		textVersion.setBorder(BorderFactory.createLineBorder(Color.GRAY,2));
		textVersion.setFont(MediaLib.fontLabelSmall);
		base.add(textVersion);

//		public server address
		labelIP=new CenterLabel(localizer,"_UI_Lobby_ServerIP",500,345,290,35,SwingConstants.LEFT);
		labelIP.setFont(MediaLib.fontLabelSmall);
		base.add(labelIP);

		textIP=new TextInput(500,380,290,35);
		textIP.setRenderBG(false);
		textIP.setEditable(false);
		textIP.setBorder(BorderFactory.createLineBorder(Color.GRAY,2));
		textIP.setFont(MediaLib.fontLabelSmall);
		base.add(textIP);


//		Chat
		chatArea=new ChatArea(10,360,480,185);
		base.add(chatArea);

		textChat=new TextInput(10,555,480,35,gamestate.getProtocol().getMaxChatLength());
		textChat.addActionListener(evt->{
			String text=textChat.getText();
			textChat.setText("");
			client.chat(text,0);
		});
		textChat.setFont(MediaLib.fontInputSmall);
		textChat.setBackground(Color.WHITE);
		textChat.setHorizontalAlignment(SwingConstants.LEFT);
		base.add(textChat);


//		Buttons
		buttonAddAI=new MenuButton(localizer,"_UI_Lobby_AddAI",500,450,290,40,()->client.doAction(Protocol.ACTION_ADDAI));
		base.add(buttonAddAI);

		buttonStart=new MenuButton(localizer,"_UI_Lobby_Start",500,500,290,40,()->client.doAction(Protocol.ACTION_START));
		base.add(buttonStart);

		// Ready shares the start button's bounds, but update shows start only to the admin and
		// ready only to others, so the two never appear together.
		buttonReady=new MenuButton(localizer,"_UI_Lobby_Ready",500,500,290,40,()->client.doAction(Protocol.ACTION_READY,1));
		base.add(buttonReady);

		buttonQuit=new MenuButton(localizer,"_UI_Lobby_Quit",500,550,290,40,client::quit);
		base.add(buttonQuit);


//		bind localized strings
		localizer.bind("_UI_Lobby_FreeSlot",s->STR_FREESLOT=s);
		// Each callback stores the localized text in a field that PlayerSlot.update shows for free
		// or connecting slots.
		localizer.bind("_UI_Lobby_Connecting",s->STR_CONNECTING=s);

//		bind server values
		gamestate.IsAdmin.bind(b->update());

	}





	/**
	 * Instance initializers run before the constructor body, so these defaults exist before the
	 * localizer bindings can set them.
	 */
	private String STR_FREESLOT="";
	private String STR_CONNECTING="";

	/**
	 * One row of the slot list for the player at index nr, with a kick button, name, ping and a
	 * ready or AI picture. update reloads all of these from the game state.
	 */
	private class PlayerSlot extends BGPanel {
		private static final long serialVersionUID=1L;

		private final int nr;
		private PlayerEntry player;

		private final JLabel labelName;
		private final JLabel labelPing;
		private final JButton buttonKick;
		private final Picture picRight;


		PlayerSlot(int i){
			super(null);

			nr=i;

//			disable html in the label
			labelName=new JLabel();
			MiscAWT.disableHTML(labelName);
			labelName.setFont(MediaLib.fontLabel);
			add(labelName);

			labelPing=new JLabel();
			labelPing.setHorizontalAlignment(SwingConstants.CENTER);
			labelPing.setFont(MediaLib.fontPing);
			add(labelPing);

			picRight=new Picture();
			picRight.setSizeRule(Picture.SizeRule.STRETCH);
			picRight.addMouseListener(new MouseAdapter(){
				@Override
				public void mousePressed(MouseEvent e){
					// Only a left click on a local player's picture toggles ready, sending 0 when
					// already ready and 1 otherwise.
					if (e.getButton()==MouseEvent.BUTTON1 && player.isLocal()){
						MediaLib.playClick();
						uif.getClient().doAction(Protocol.ACTION_READY,player.isReady()?0:1);
					}
				}
			});
			add(picRight);

			buttonKick=new JButton();
			buttonKick.setContentAreaFilled(false);
			buttonKick.setIcon(IconKick);
			buttonKick.setRolloverIcon(IconKickOmo);
			buttonKick.setPressedIcon(IconKickOmo);
			// Holding Ctrl while clicking bans the slot's player instead of kicking; both actions
			// take the slot index.
			buttonKick.addActionListener(evt->{
				MediaLib.playClick();
				// ctrl held: ban instead of kick
				uif.getClient().doAction((evt.getModifiers()&ActionEvent.CTRL_MASK)!=0?Protocol.ACTION_BAN:Protocol.ACTION_KICK,nr);
			});
			add(buttonKick);


			setBorder(BorderFactory.createLineBorder(Color.BLACK,2));

			update();
		}

		@Override
		public void setBounds(int x, int y, int w, int h){
			super.setBounds(x,y,w,h);
			layoutComponent(w,h);
		}

		@Override
		public void setSize(int width, int height){
			super.setSize(width,height);
			// Fields are assigned only after the BGPanel constructor returns, so a setSize call
			// from inside it sees null components and must skip layout.
			if (buttonKick==null)return;//probably due to super constructor calls setSize
			layoutComponent(width,height);
		}

		/**
		 * The square controls at both ends take the row height. For 480 by 40, kick sits at 0, the
		 * name spans 40 to 360, ping 360 to 440 and the picture 440 to 480.
		 */
		private void layoutComponent(int width, int height){
			buttonKick.setBounds(0,0,height,height);
			picRight.setBounds(width-height,0,height,height);
			labelName.setBounds(height,0,width-height*2-80,height);
			labelPing.setBounds(width-height-80,0,80,height);
		}

		public void update(){
			// The result is used without a null check, so every slot index here must yield an
			// entry, even a free one.
			player=gs.tryGetPlayer(nr);

			if (player.isFree()){
				labelName.setForeground(Color.DARK_GRAY);
				labelName.setText(STR_FREESLOT);
			}
			else if (player.isConnecting()){
				labelName.setForeground(Color.DARK_GRAY);
				labelName.setText(STR_CONNECTING);
			}
			else {
				Color color=player.isAdmin()?COLOR_ADMIN:Color.BLACK;
				if (player.isStillInGameOver())
					color=MiscAWT.setAlpha(color,90);
				labelName.setForeground(color);
				labelName.setText(player.getName());

				labelPing.setText(player.isAI()?"":player.getPing()+" ms");
				labelPing.setForeground(player.isLagging()?Color.RED:Color.BLACK);
			}

			// Ping is shown only for playing human players; text set earlier for other states
			// stays but is hidden.
			labelPing.setVisible(player.isPlaying() && !player.isAI());

			// ready[1] marks connecting players, while ready[2] and ready[0] mark ready and not
			// ready.
			if (player.isAI()) picRight.setImage(MediaLib.ai);
			else if (player.isConnecting())picRight.setImage(MediaLib.ready[1]);
			else picRight.setImage(MediaLib.ready[player.isReady()?2:0]);

			picRight.setVisible(player.isOccupied() && (!gs.isSingleplayer() || player.isAI()));

			// Only an admin sees kick buttons, and never on their own slot or a free one.
			buttonKick.setVisible(player.isOccupied() && !player.isMe() && gs.IsAdmin.get());
		}

	}






	/**
	 * These run before the constructor body, so the icons already exist when the PlayerSlot
	 * constructors read them.
	 */
	private final ImageIcon IconKick    =new ImageIcon(MediaLib.kick[0]);
	private final ImageIcon IconKickOmo=new ImageIcon(MediaLib.kick[1]);

	@Override
	public void init(){
		strTextVersion.setArguments(gs.getServerVersion());
		SocketAddress address=gs.getServerAddress();
		textIP.setVisible(address!=null);
		// The address text is filled when known; visibility is settled by the multiplayer check
		// below.
		if (address!=null)textIP.setText(address.toString());

		boolean mp=!gs.isSingleplayer();
		textIP.setVisible(mp);
		labelIP.setVisible(mp);
		textVersion.setVisible(mp);
		labelVersion.setVisible(mp);
		labelOpenGame.setVisible(mp);
		boxOpenGame.setVisible(mp);

		update();
	}




	public void update(){
		boolean admin=gs.IsAdmin.get();

		buttonStart.setVisible(admin);
		boolean showReadyButton=!admin;
		if (showReadyButton){
			PlayerEntry primaryLocalPlayerSlot=gs.getClientApp().getPrimaryLocalPlayer().getSlot();
			// Non-admins see Ready only while their primary local player holds a slot that is not
			// yet ready.
			showReadyButton=primaryLocalPlayerSlot!=null && !primaryLocalPlayerSlot.isReady();
		}
		buttonReady.setVisible(showReadyButton);

		buttonAddAI.setVisible(admin && !gs.isSingleplayer());

		spinnerPlayers.setEnabled(admin);
		spinnerLimit.setEnabled(admin);
		spinnerSecretPaperLimit.setEnabled(admin);
		boxUseSecretPaper.setEnabled(admin);
		boxOpenGame.setEnabled(admin);


		// Controls are reset from the game state every time, overwriting the user's last choice if
		// the state does not hold it yet.
		spinnerPlayers.setValue(gs.getMaxPlayers());
		spinnerLimit.setValue(gs.pointsForGameover);

		setSpinnerSecretPaperLimit();

		boxUseSecretPaper.setChecked(gs.useSecretPaper);
		boxOpenGame.setChecked(gs.isOpenGame());
		labelSecretPaperLimit.setVisible(gs.useSecretPaper);
		spinnerSecretPaperLimit.setVisible(gs.useSecretPaper);


//		buttons
		boolean allReady=true;
		boolean freeSlots=false;
		boolean allowOpenStart=uif.getGame().Settings.getAllowOpenStart();
		int numHumans=0;
		// Slots beyond the maximum are hidden and left out of the counts, but are still updated.
		for (int i=0;i<7;++i){
			slots[i].setVisible(i<gs.getMaxPlayers());
			slots[i].update();
			PlayerEntry p=gs.tryGetPlayer(i);
			if (i>=gs.getMaxPlayers())continue;

			// Start is blocked by a free slot unless the game is open and open start is allowed,
			// by any connecting player, or by any occupied slot that is not ready. For example,
			// with four slots, three ready humans and one free slot in a closed game, start stays
			// disabled.
			if (p.isFree() && (!gs.isOpenGame() || !allowOpenStart) || p.isConnecting() || !p.isReady() && !p.isFree())
				allReady=false;

			if (p.isFree())
				freeSlots=true;

			if (p.isPlaying() && !p.isAI())
				++numHumans;
		}

		// Outside singleplayer, at least two human players must be playing.
		buttonStart.setEnabled(allReady && (numHumans>=2 || gs.isSingleplayer()));//minimum 2 real players
		buttonAddAI.setEnabled(freeSlots);

		revalidate();
	}


//	Sekretpapptie limit slider stuff
	private void setSpinnerSecretPaperLimit(){
		for (SecretPaperLimitValue value:secretPaperLimitFakeList)
			value.Value=gs.pointsForSecretPaper;

		// Dividing by at least 1 avoids a zero divisor when no game-over score is set; for
		// example, 20 of 50 gives 0.4 and start index 1.
		float ratio=Misc.clamp(gs.pointsForSecretPaper/(float)Math.max(1,gs.pointsForGameover),0,1);
		secretPaperLimitStartChoice=ratio==0?0:ratio==1?2:1;	// these values must represent the index in arrays, when creating the spinner below

//		set the spinner choices to show the current value
		spinnerSecretPaperLimit.setChoices(secretPaperLimitFakeList,secretPaperLimitStartChoice);
	}


	/**
	 * Replaces the whole chat text, then lays out and repaints the screen.
	 */
	public void setChat(String text){
		chatArea.setText(text);
		revalidate();
		repaint();
	}






	private static class SecretPaperLimitValue {
		public int Value;

		@Override
		public String toString(){
			return Value+"";
		}
	}





}
