/*
 * Client application that creates an AppState and forwards its connection and tick events to it,
 * around the base client's own handling. It also maps server disconnect reason IDs to text keys
 * and sends the greeting once connected.
 */
package com.bellavio.ioengine.app.client;

import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.helpers.network.IpPort;
import com.bellavio.ioengine.base.BaseProtocol;
import com.bellavio.ioengine.base.client.BaseClientApp;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

public abstract class ClientApp<S extends AppState<? extends ClientApp<S>>> extends BaseClientApp
{
	private S appState;

	/**
	 * Filled from the constructor through an overridable method, so an override runs before
	 * subclass field initializers and may add or replace entries.
	 */
	private Map<Integer, String> serverDisconnectReasonMapping = new HashMap<>();
	public ClientApp()
	{
		fillServerDisconnectReasonMapping(serverDisconnectReasonMapping);
	}

	@Override
	public void initialize()
	{
		appState = createAppState();
		super.initialize();
	}

	protected void fillServerDisconnectReasonMapping(Map<Integer, String> mapping)
	{
		mapping.put(BaseProtocol.DISCONNECT_KICK, "Kicked");
		mapping.put(BaseProtocol.DISCONNECT_BANNED, "Banned");
		mapping.put(BaseProtocol.DISCONNECT_VERSION, "Version");
		mapping.put(BaseProtocol.DISCONNECT_FULL, "Full");
		mapping.put(BaseProtocol.DISCONNECT_NETWORKFAIL, "NetworkFail");
		mapping.put(BaseProtocol.DISCONNECT_SERVERSTOP, "Serverstop");
	}

	public String getReasonByDisconnectMessage(int reasonID)
	{
		// IDs with no entry give "UnknownServerReason".
		String reason = serverDisconnectReasonMapping.get(reasonID);
		if (reason == null)
			reason = "UnknownServerReason";
		return reason;
	}

	@Override
	protected void reset()
	{
		super.reset();
		appState.reset();
	}

	@Override
	protected void onResolving(IpPort target)
	{
		appState.onResolving(target);
	}
	@Override
	protected void onConnecting(SocketAddress ip)
	{
		appState.onConnecting(ip);
	}
	@Override
	protected void onConnected()
	{
		super.onConnected();
		appState.onConnected();
		// The greeting goes out only after both the base client and the state treat the link as
		// connected.
		send_msgGreeting();
	}
	@Override
	protected void onDisconnecting(TextWithArguments reason)
	{
		// The state clears its flags before the base client handles the disconnect.
		appState.onDisconnected(reason);
		super.onDisconnecting(reason);
	}

	/**
	 * Hands this client to the state through a raw cast before the base init runs.
	 */
	@Override
	protected void init()
	{
		((AppState) appState).setClientApp(this);
		super.init();
	}
	public void onImportantLoaded()
	{
		appState.onImportantLoaded();
		super.onImportantLoaded();
	}
	public void onLoaded()
	{
		appState.onLoaded();
	}

	@Override
	protected void onTick(long swNow)
	{
		appState.tick();
		super.onTick(swNow);
	}
	protected abstract S createAppState();

	public S getAppState()
	{
		return appState;
	}



	// networking events
	@Override
	protected void onGreetingReceived()
	{
		super.onGreetingReceived();
	}
	protected void onPingRequest()
	{
		// A ping request restarts the message timeout.
		setTimeout(getTimeoutMessagesSeconds());
	}
	@Override
	protected void sendQuitMessage()
	{
		send_msgQuit();
	}

	protected abstract void send_msgQuit();
	protected abstract void send_msgGreeting();
}
