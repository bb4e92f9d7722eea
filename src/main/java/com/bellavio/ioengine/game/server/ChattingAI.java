/*
 * A computer player that answers greetings and "good game" chat messages after a short delay.
 * onChatMessage uses a random talk level to decide whether to answer at all, then queues a reply
 * through send. tick counts each queued reply down and hands it to the server as chat from this
 * player. Each AI says hello at most once, and says gg at most once after each onGameOver.
 */
package com.bellavio.ioengine.game.server;

import com.bellavio.helpers.Misc;

import java.util.ArrayList;
import java.util.List;

public class ChattingAI<P extends Player<D, ?, ?, ? extends BaseAI<P, D >>, D extends GameData<P, ?, ?>> extends BaseAI<P, D> {

	private class AIChatMsg {
		public final String Msg;
		private int _remaining;
		
		AIChatMsg(String msg) {
			Msg = msg;
			// The delay in seconds is a tenth of the message length plus a random extra. For
			// example, "gg" waits (2 + r) * 0.1 seconds, where r = getRandomInt(12).
			_remaining = _player.getServer().getSecondsInTicks(
					(msg.length() + Misc.getRandomInt(10 + msg.length())) * 0.1f
					);
		}
		
		public boolean tick() {
			if (_remaining > 0) _remaining--;
			
			if (_remaining <= 0) return true;
			return false;
		}
	}
	
	private List<AIChatMsg> chatMsgs = new ArrayList<>();
	/**
	 * The talk level is used both as the chance of answering and to pick the terse "hi" replies
	 * when it is at or below 0.2.
	 */
	private double _talkLevel = Misc.random(1.1);
	
	private boolean _canSayGG = false;
	private boolean _canSayHello = true;
	
	@Override
	protected void onGameStarted() {
		_canSayGG = false;
	}
	
	private boolean shouldRespondToThis() {
		return Misc.randomPercentage(_talkLevel);
	}

	public void onGameOver() {
		_canSayGG = true;
	}
	
	protected void onChatMessage(P sender, String sMsg) {
		if (sender == null || sender == _player || shouldRespondToThis() == false) {
			return;
		}

		String msgRaw = Misc.trimAll(Misc.toUpper(sMsg));
		
		if (_canSayGG && (
				msgRaw.startsWith("GG") 
				||
				msgRaw.startsWith("GOODGAME")
				||
				msgRaw.startsWith("GOOD GAME")
				)) {
			_canSayGG = false;
			
			String str;
			switch (Misc.getRandomInt(3)) {
			case 1: str = "gg"; break;
			case 2: str = "Good game!"; break;
			default: str = "GG"; break;
			}
			send(str);
		} else if (_canSayHello && (
				msgRaw.startsWith("HELLO")
				||
				msgRaw.startsWith("GDAY")
				||
				msgRaw.startsWith("G'DAY")
				||
				msgRaw.startsWith("GOOD DAY")
				||
				msgRaw.startsWith("HI")
				||
				msgRaw.startsWith("HALLO")
				||
				msgRaw.startsWith("HEY")
				)) {
			_canSayHello = false;
			
			String str;
			
			if (_talkLevel <= 0.1) {
				str = "hi";
			} else if (_talkLevel <= 0.2) {
				str = "hi...";
			} else {
				switch (Misc.getRandomInt(6)) {
				case 1: str = "Hello " + sender.getName() +", I'm " + _player.getName() + "!"; break;
				case 2: str = "Hello everybody!"; break;
				case 3: str = "G'day!"; break;
				case 4: str = "good day fellas :)"; break;
				case 5: str = "hi " + sender.getName(); break;
				default: str = "Hi!"; break;
				}
			}
			send(str);
		}
	}

	protected void send(String chat) {
		chatMsgs.add(new AIChatMsg(chat));
	}
	
	protected void tick() {
		super.tick();
		
		int iC = chatMsgs.size();
		for (int i = 0; i < iC; i++) {
			AIChatMsg cm = chatMsgs.get(i);
			if (cm.tick()) {
				chatMsgs.remove(i);
				((GameServerApp) _player.getServer()).onChatReceived(_player, cm.Msg);
				// Steps back after a removal so that the element shifted into slot i is not
				// skipped.
				i--; iC--;
			}
		}
	}
}
