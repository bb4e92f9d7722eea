package com.bellavio.ioengine.game.ui;

import com.bellavio.helpers.binding.MyObservable;
import com.bellavio.helpers.binding.Observable;
import com.bellavio.helpers.game.ITickable;
import com.bellavio.helpers.game.ITicking;
import com.bellavio.helpers.localizer.LocalizedString;
import com.bellavio.helpers.localizer.Localizer;
import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.ioengine.game.NetworkGame;
import com.bellavio.ioengine.game.client.GameClientApp;
import com.bellavio.ioengine.game.client.GameState;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of a game's client user interface. The GameState creates it and drives it through the
 * lifecycle calls below; it ticks whatever is registered with {@link #addTickable}.
 */
public abstract class GameUI<C extends GameClientApp<?, ?, ?>, S extends GameState<?, ?, ?, ?>, G extends NetworkGame<?, ?, ?, ?>>
	implements ITicking
{
	protected G game;
	protected S gs;
	protected C client;
	protected Localizer localizer;

	private final List<ITickable> _tickables = new ArrayList<>();
	private LocalizedString _connectionStep;

	@SuppressWarnings("unchecked")
	public void onInit(GameState<?, ?, ?, ?> gameState)
	{
		// The casts are unchecked, so a GameState of other types fails only where a field is used.
		gs = (S) gameState;
		game = (G) gameState.getGame();
		client = (C) gameState.getClientApp();
		localizer = game.Localizer;
		// Runs last so initialize can already use game, gs, client and localizer.
		initialize();
	}

	protected abstract void initialize();

	public abstract void onImportantLoaded();

	public abstract void onLoaded();

	public abstract void onConnecting();

	/**
	 * @param target the address connected to, or null for the server of this process
	 */
	public void setConnectTarget(String target)
	{
		// null stands for the server of this process and is shown by its translated name.
		setConnectTargetTranslated(target == null ? localizer.translate("_ConnectTarget_Local") : target);
	}

	protected abstract void setConnectTargetTranslated(String target);

	public void onDisconnected(TextWithArguments reason)
	{
		onDisconnectedTranslated(reason, game.translateDisconnectReason(reason));
	}

	public abstract void onDisconnectedTranslated(TextWithArguments reason, String translated);

	/**
	 * The current step of connecting (GameState.ConnectionStep), translated.
	 */
	public Observable<String> connectionStepTranslated()
	{
		// Built on the first call, which needs onInit done for gs and localizer; later calls share
		// it.
		if (_connectionStep == null)
		{
			MyObservable<String> stepKey = new MyObservable<>("");
			// An empty step gives an empty key instead of the bare prefix.
			gs.ConnectionStep.bind(step -> stepKey.set(step.isEmpty() ? "" : "_ConnectionStep_" + step));
			_connectionStep = new LocalizedString(localizer, stepKey.Getter);
		}
		return _connectionStep.Text;
	}

	public abstract void onError(Throwable ex);

	public abstract void onUpdateFound(String newVersion, String otherData);

	public abstract void addDediChat(String str);

	/**
	 * Adds the tickable unless it is already registered; it stays registered until its tick
	 * returns false.
	 */
	@Override
	public boolean addTickable(ITickable tickable)
	{
		// Duplicates, by equals, are refused with false.
		if (_tickables.contains(tickable))
			return false;
		return _tickables.add(tickable);
	}

	public void tick()
	{
		// Iterates a copy so tickables can be removed, or added, during a tick; ones added now
		// first tick next time.
		for (ITickable tickable : new ArrayList<>(_tickables))
		{
			if (!tickable.tick())
				_tickables.remove(tickable);
		}
	}

	public G getGame()
	{
		return game;
	}

	public C getClient()
	{
		return client;
	}

	public Localizer getLocalizer()
	{
		return localizer;
	}
}
