/*
 * Client-side record of the server connection that moves through resolving, connecting, waiting
 * for the greeting and receiving data, reporting each step through onConnectionStep. The owning
 * ClientApp forwards its network events here, and the inner message classes update this state and
 * call back into that client when run. Each step passes through startConnecting, which records the
 * target and fires onConnectingStarts once per attempt until reset clears the flags.
 */
package com.bellavio.ioengine.app.client;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.helpers.network.IpPort;
import com.bellavio.ioengine.AppProtocolException;
import com.bellavio.ioengine.base.IMessage;
import com.bellavio.ioengine.game.client.IBlockEndingMessage;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;

public abstract class AppState<C extends ClientApp<? extends AppState<C>>>
{
	protected SocketAddress serverAddress;
	protected String serverVersion;
	protected String serverName;
	protected boolean serverLocal;

	protected boolean connected;
	protected boolean fullyConnected;
	private boolean connecting;

	protected C client;

	protected void setClientApp(C clientApp)
	{
		client = clientApp;
	}
	public abstract void onImportantLoaded();
	public abstract void onLoaded();
	public C getClientApp()
	{
		return client;
	}

	public void reset()
	{
		serverLocal = false;
		serverName = "";
		serverVersion = "?";
		serverAddress = null;
		connected = false;
		fullyConnected = false;
		connecting = false;
	}

	public boolean isConnected()
	{
		return connected;
	}
	public boolean isFullyConnected()
	{
		// True only when both the client and this state report a full connection;
		// wasFullyConnected ignores the client's view.
		if (client.isFullyConnected() && fullyConnected)
			return true;
		return false;
	}
	public boolean wasFullyConnected()
	{
		return fullyConnected;
	}

	protected abstract void tick();

	public static final String STEP_STARTING = "Starting";
	public static final String STEP_RESOLVING = "Resolving";
	public static final String STEP_CONNECTING = "Connecting";
	public static final String STEP_WAITFORGREETING = "Waiting";
	public static final String STEP_DATA = "Data";

	protected void onConnectingStarts()
	{
		onConnectionStep(STEP_STARTING);
	}
	/**
	 * The target is replaced when one is given or on the first call of an attempt; onConnected
	 * passes null so the earlier target is kept.
	 */
	private void startConnecting(boolean local, String target)
	{
		serverLocal = local;
		if (target != null || !connecting)
			setConnectTarget(target);
		if (!connecting)
		{
			connecting = true;
			onConnectingStarts();
		}
	}

	protected abstract void setConnectTarget(String target);
	protected void onResolving(IpPort target)
	{
		startConnecting(false, target.toString());
		onConnectionStep(STEP_RESOLVING);
	}

	protected void onConnecting(SocketAddress address)
	{
		Misc.notNull(address);

		serverAddress = address;
		String target;
		if (address instanceof InetSocketAddress)
		{
			InetSocketAddress isa = (InetSocketAddress) address;
			// Ports range from 0 to 65535 and so fit in a char.
			target = new IpPort(isa.getHostString(), (char)isa.getPort()).toString();
		}
		else
		{
			target = address.toString();
		}
		startConnecting(false, target);
		onConnectionStep(STEP_CONNECTING);
	}
	protected void onConnected()
	{
		// If onConnecting recorded no address, the connection counts as local.
		startConnecting(serverAddress == null, null);
		connected = true;
		onConnectionStep(STEP_WAITFORGREETING);
	}

	protected void onGreetingStarts()
	{
		onConnectionStep(STEP_DATA);
	}
	protected abstract void onConnectionStep(String step);

	protected abstract void onFullyConnected();
	/**
	 * Only the connection flags drop; the server details and the connecting flag stay until reset.
	 */
	protected void onDisconnected(TextWithArguments reason)
	{
		connected = false;
		fullyConnected = false;
	}



	/**
	 * runBefore and runAfter always run, while the wrapped message is skipped once the client has
	 * disconnected.
	 */
	protected class LinkedMessage implements IMessage
	{
		protected IMessage baseMsg;

		public LinkedMessage(IMessage msg)
		{
			baseMsg = msg;
		}
		public void run() throws AppProtocolException
		{
			runBefore();
			if (client.isConnected())
				baseMsg.run();
			runAfter();
		}

		public void runBefore()
		{
		}

		public void runAfter()
		{
		}
	}
	public class MessageBlock implements IMessage
	{
		protected IMessage[] block;

		@SafeVarargs
		public MessageBlock(IMessage... msgs)
		{
			block = msgs;
		}
		public MessageBlock(List<IMessage> msgs)
		{
			block = msgs.toArray(new IMessage[msgs.size()]);
		}

		/**
		 * The connection is checked before each message, so once one message disconnects the
		 * client the rest are skipped.
		 */
		@Override public void run() throws AppProtocolException
		{
			for (IMessage m : block)
			{
				if (client.isConnected())
					m.run();
			}
		}
	}

	public class GreetingMessage extends MessageBlock
	{
		public GreetingMessage(List<IMessage> messages)
		{
			super(messages);
		}

		@Override
		public void run() throws AppProtocolException
		{
			// The sub-messages run before fullyConnected is set, so isFullyConnected stays false
			// while they run.
			client.onGreetingReceived();
			super.run();
			fullyConnected = true;
			onFullyConnected();
		}
	}

	public class DisconnectMessage implements IBlockEndingMessage
	{
		protected TextWithArguments reason;

		public DisconnectMessage(TextWithArguments reason)
		{
			this.reason = reason;
		}
		@Override
		public void run()
		{
			client.disconnect(reason);
		}

		@Override public boolean doImmediatelyMustStartBlock() throws AppProtocolException
		{
			return true;
		}
	}

	/**
	 * VersionMessage is an inner class, so creating it needs this AppState as its outer instance.
	 */
	public VersionMessage msgx_setVersion(String sVersion)
	{
		return new VersionMessage(sVersion);
	}
	public class VersionMessage implements IMessage
	{
		public String Version;

		public VersionMessage(String version)
		{
			Version = version;
		}

		@Override
		public void run()
		{
			// Overwrites the "?" that reset leaves in place.
			serverVersion = Version;
		}
	}



	public boolean isServerLocal()
	{
		return serverLocal;
	}
	public String getServerName()
	{
		return serverName;
	}
	public String getServerVersion()
	{
		return serverVersion;
	}
	public SocketAddress getServerAddress()
	{
		return serverAddress;
	}
}
