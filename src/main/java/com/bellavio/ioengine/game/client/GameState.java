/*
 * Client-side game session state that turns server messages into deferred actions and keeps the
 * slot table, server settings and connection flags those actions change. Each msgx_ or read method
 * consumes its bytes from the stream at once and returns an IMessage whose run applies the effect
 * later. Parsing order must therefore match the wire layout, while effects follow the order the
 * messages run. setClientApp wires game, protocol, UI and slots before anything else uses them.
 * Between a start-block and an end-block message, incoming messages can be queued and then run
 * together by processBlockMessages.
 */
package com.bellavio.ioengine.game.client;

import com.bellavio.helpers.BoolConsumer;
import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.binding.BoolObservable;
import com.bellavio.helpers.binding.MyBoolObservable;
import com.bellavio.helpers.binding.MyObservable;
import com.bellavio.helpers.binding.Observable;
import com.bellavio.helpers.event.ArgEvent;
import com.bellavio.helpers.event.ArgEventSource;
import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.iter.SkippingListIterator;
import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.helpers.network.ReceiverHelper;
import com.bellavio.ioengine.AppProtocolException;
import com.bellavio.ioengine.NetUtil;
import com.bellavio.ioengine.app.client.AppState;
import com.bellavio.ioengine.base.BaseProtocol;
import com.bellavio.ioengine.base.IMessage;
import com.bellavio.ioengine.base.ObjMessage;
import com.bellavio.ioengine.game.GameProtocol;
import com.bellavio.ioengine.game.NetworkGame;
import com.bellavio.ioengine.game.ui.GameUI;
import com.bellavio.iogame.ConsoleCommand;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Base for a game's client state; subclasses supply the slot type and UI through createSlot and
 * createUI, and may extend the greeting and update parsing hooks.
 */
public abstract class GameState<
        C extends GameClientApp<G, ? extends GameState<C, P, U, G>, ? extends LocalPlayer<C, P>>,
        P extends ClientPlayerSlot<? extends GameState<C, P, U, G>>,
        U extends GameUI<C, ? extends GameState<C, P, U, G>, G>,
        G extends NetworkGame<C, ?, ?, ?>
        > extends AppState<C> {
    protected boolean laggers;
    /**
     * Both are set from the server flags in setServerFlags.
     */
    protected boolean singleplayer, openGame;
    protected int maxPlayers;
    /**
     * Sized to the protocol maximum, independent of maxPlayers, which holds the server-reported
     * limit; the index is the slot number, and msgx_swapSlot keeps each slot's own number matching
     * its index.
     */
    protected ClientPlayerSlot[] players;
    protected U ui;
    protected G game;
    protected GameProtocol protocol;

    /**
     * Fills every slot up front so lookups by number find an object; it needs protocol, so
     * setClientApp calls it only after protocol is read.
     */
    protected void initPreUI() {
        this.players = new ClientPlayerSlot[protocol.getMaxPlayers()];
        for (int i = 0; i < this.players.length; i++) {
            this.players[i] = this.createSlot();
            this.players[i].setGame(this, i);
        }
    }

    protected void init() {
    }

    /**
     * The shared consumer ignores which observable fired and reads GameInProgress itself, so
     * action gets the current in-progress value only while fully connected; the returned handle
     * disposes both bindings together.
     */
    public IDisposable bindCheckInProgressWhenConnected(BoolConsumer action) {
        var consumer = (BoolConsumer)(boolean x) -> {
            if (!this.isFullyConnected()) return;
            action.accept(this.GameInProgress.get());
        };
        var binding1 = this.GameInProgress.bind(consumer);
        var binding2 = this.FullyConnected.bind(consumer);

        return () -> {
            binding1.dispose();
            binding2.dispose();
        };
    }

    private final ArgEventSource<P> playerChanged = new ArgEventSource<>();
    public final ArgEvent<P> PlayerChanged = this.playerChanged.Event;

    protected void firePlayerChanged(P player) {
        this.playerChanged.fire(player);
    }

    private final MyBoolObservable gameInProgress = new MyBoolObservable(false);
    public final BoolObservable GameInProgress = this.gameInProgress.Getter;
    private final MyBoolObservable fullyConnected = new MyBoolObservable(false);
    public final BoolObservable FullyConnected = this.fullyConnected.Getter;
    private final MyBoolObservable isAdmin = new MyBoolObservable(false);
    public final BoolObservable IsAdmin = this.isAdmin.Getter;

    protected void setGameInProgress(boolean inProgress) throws AppProtocolException {
        this.gameInProgress.set(inProgress);
    }

    public G getGame() {
        return this.game;
    }

    public U getUI() {
        return this.ui;
    }

    @Override
    protected void onConnectingStarts() {
        super.onConnectingStarts();
        this.ui.onConnecting();
    }

    @Override
    protected void setConnectTarget(String target) {
        this.ui.setConnectTarget(target);
    }

    @Override
    protected void onConnectionStep(String step) {
        this.connectionStep.set(step);
    }

    @Override
    protected void tick() {
        this.ui.tick();
    }

    protected abstract U createUI();

    public GameProtocol getProtocol() {
        return this.protocol;
    }

    @Override
    public void onImportantLoaded() {
        this.ui.onImportantLoaded();
    }

    @Override
    public void onLoaded() {
        this.ui.onLoaded();
    }

    @Override
    protected void onFullyConnected() {
        // When this client hosts a multiplayer server, the address others need is the local IP
        // with the hosted server's port.
        if (this.serverLocal && ! this.singleplayer)
            this.serverAddress = new InetSocketAddress(Misc.getLocalInetAddress(), this.game.getServer().getPort());
        this.fullyConnected.set(true);
    }

    @Override
    protected void onDisconnected(TextWithArguments reason) {
        super.onDisconnected(reason);
        this.ui.onDisconnected(reason);
        this.fullyConnected.set(false);
        // A hosted server is stopped on disconnect, and queued block messages are dropped so none
        // of them runs in a later session.
        var server = this.game.getServer();
        if (server != null){
            server.tryStop();
        }
        this._blockMsgs.clear();
    }

    @Override
    protected void setClientApp(C clientApp) {
        super.setClientApp(clientApp);
        // Order matters: game and protocol are set before createUI and initPreUI, ui.onInit
        // receives this state only after the slots exist, and init runs last as the subclass hook.
        this.game = (G)((GameClientApp)this.client).getGame();
        this.protocol = ((GameClientApp)this.client).getProtocol();
        this.ui = this.createUI();
        this.initPreUI();
        this.ui.onInit(this);
        this.init();
    }

    @Override
    public void reset() {
        super.reset();
        // Slots are reset in place, keeping the same array and slot objects.
        for (ClientPlayerSlot<?> player : players){
            player.reset();
        }
        this.gameInProgress.set(false);
        this.singleplayer = false;
        this.laggers = false;
        this.isAdmin.set(false);
        maxPlayers = 0;
        _isBlockActive = false;
    }

    public boolean isSingleplayer() {
        return this.singleplayer;
    }

    public boolean isOpenGame() {
        return this.openGame;
    }

    protected void checkIsAdmin() {
        // Admin status follows the primary local player's slot; no slot yet means not admin.
        var slot = (P)((GameClientApp)this.client).getPrimaryLocalPlayer().getSlot();
        this.isAdmin.set(slot != null && slot.isAdmin());
    }

    public Iterable<P> enumeratePlayingPlayers() {
        return this.enumeratePlayers(ClientPlayerSlot::isPlaying);
    }

    public Iterable<P> enumeratePlayingPlayers(Predicate<P> predicate) {
        return this.enumeratePlayers(x -> x.isPlaying() && predicate.test(x));
    }

    public Iterable<P> enumeratePlayers(Predicate<P> predicate) {
        return SkippingListIterator.createIterable(Arrays.asList((P[]) this.players), predicate);
    }

    public Iterable<P> enumeratePlayers() {
        // Arrays.asList gives a fixed-size view backed by the slot array, so a later swap shows
        // through it.
        return Arrays.asList((P[]) this.players);
    }

    /**
     * Returns null for an out-of-range slot, whereas getPlayerNetwork throws AppProtocolException
     * so bad server data aborts the message.
     */
    public P tryGetPlayer(int slot) {
        if (slot >= 0 && slot < this.players.length) {
            return (P)this.players[slot];
        }
        return null;
    }

    public P getPlayerNetwork(int slot) throws AppProtocolException {
        if (slot >= 0 && slot < this.players.length) {
            return (P)this.players[slot];
        }
        throw new AppProtocolException("Cannot get player " + slot);
    }

    public int getMaxPlayers() {
        return this.maxPlayers;
    }

    protected void setMaxPlayers(int newPlayers) {
        this.maxPlayers = newPlayers;
    }

    public AppState<C>.GreetingMessage msgx_greeting(ReceiverHelper rh) throws IOException {
        ((GameClientApp)this.client).util_checkSignature(rh.Stream, this.protocol.getServerGreeting());
        rh.post(this::onGreetingStarts);
        List<IMessage> messages = new ArrayList<>();
        this.readGreetingMisc(rh, messages);
        this.readStartInfo(rh, messages);
        return new AppState.GreetingMessage(messages);
    }

    protected void readGreetingMisc(ReceiverHelper rh, List<IMessage> messages) throws IOException {
        messages.add(this.msgx_setVersion(rh.Stream.readUTF()));
    }

    protected void readSlotStartInfo(DataInputStream in, List<IMessage> messages, int nr) throws IOException {
        // Free and closed slots carry no further bytes; connecting and full slots carry data read
        // by readMsgConnecting and readMsgAddPlayer; any other state byte aborts parsing.
        int iState = in.readUnsignedByte();
        switch (iState) {
        case GameProtocol.SLOT_STATE_FREE:
        case GameProtocol.SLOT_STATE_CLOSED:
            return;
        case GameProtocol.SLOT_STATE_CONNECTING: // Connecting
            messages.add(this.readMsgConnecting(in, nr));
            break;
        case GameProtocol.SLOT_STATE_FULL:
            messages.add(this.readMsgAddPlayer(in, nr));
            break;
        default:
            throw new AppProtocolException("Supplied state (" + iState + ") out of range!");
        }
    }

    protected void readClientStartInfo(DataInputStream in, List<IMessage> messages) throws IOException {
        // A leading byte gives the number of slot assignments for local players; the loop counts
        // down only to repeat that many times, so 0 reads none and 3 reads three.
        for (int i = in.readUnsignedByte() - 1; i >= 0; i--) {
            messages.add(this.msgx_initSlot(in));
        }
        // Appended after the slot assignments, this check fails the greeting if any local player
        // that needs greeting info is still without a connected slot.
        messages.add(() -> {
            for (Object entry : ((GameClientApp)this.client).localPlayers.values()) {
                LocalPlayer<?, ?> lp = (LocalPlayer<?, ?>)entry;
                if (lp.isConnected() || !lp.needsToBeIncludedInGreeting()) continue;
                throw new AppProtocolException("Server did not send info about the slot of LocalPlayer " + lp.getLocalID());
            }
        });
    }

    protected void readStartUpdates(ReceiverHelper rh, List<IMessage> messages) throws IOException {
        // The greeting carries these three updates in this fixed order with no bit mask, unlike
        // msgx_serverupdate.
        messages.add(this.readServerUpdate(rh.Stream, GameProtocol.SERVERUPDATE_FLAGS));
        messages.add(this.readServerUpdate(rh.Stream, GameProtocol.SERVERUPDATE_MAXPLAYERS));
        messages.add(this.readServerUpdate(rh.Stream, GameProtocol.SERVERUPDATE_NAME));
    }

    protected void readStartInfo(ReceiverHelper rh, List<IMessage> messages) throws IOException {
        this.readStartUpdates(rh, messages);
        // One state byte per protocol slot, in slot order, so the client's slot count must match
        // what the server sends.
        for (int i = 0; i < this.players.length; i++) {
            this.readSlotStartInfo(rh.Stream, messages, i);
        }
        this.readClientStartInfo(rh.Stream, messages);
    }

    /**
     * By default there is no way to ask for a password, so the server is rejected; a subclass can
     * override this to supply one through input.
     */
    protected void onServerPasswordRequired(Consumer<String> input) throws AppProtocolException {
        throw new AppProtocolException("The server requires a password");
    }

    protected void setServerFlags(int flags) throws AppProtocolException {
        this.openGame = Misc.getFlag(flags, GameProtocol.SERVERFLAG_OPEN);
        this.singleplayer = Misc.getFlag(flags, GameProtocol.SERVERFLAG_SINGLEPLAYER);
    }

    protected IMessage readServerUpdate(DataInputStream in, int nr) throws IOException{
        switch (nr) {
        case GameProtocol.SERVERUPDATE_MAXPLAYERS: {
            return this.msgx_readMaxplayers(in);
        }
        case GameProtocol.SERVERUPDATE_FLAGS: {
            // Values are read now and captured, so the stream advances even though the change
            // applies only when the message runs.
            int flags = MiscIO.readPacked(in);
            return () -> this.setServerFlags(flags);
        }
        case GameProtocol.SERVERUPDATE_NAME: {
            String sName = in.readUTF();
            return () -> this.setServerName(sName);
        }
        default:
            throw new AppProtocolException("Unknown type of server update (" + nr + ")");
        }
    }

    protected void onLocalPlayerConnected(LocalPlayer<?, ?> lp) {
        this.checkIsAdmin();
    }

    protected void onLocalPlayerRefused(LocalPlayer<?, ?> lp) {
    }

    /**
     * Text before the first tab is the command name and the rest are arguments; split with limit
     * -1 keeps trailing empties, so "kick\tBob\t" gives name kick with arguments Bob and an empty
     * string, while text without a tab gets no arguments.
     */
    protected void doCommand(String serverCommand) throws AppProtocolException {
        int index = serverCommand.indexOf('\t');
        ConsoleCommand command;
        if (index == -1){
            command = new ConsoleCommand(serverCommand, Misc.EMPTYSTRINGS);
        } else {
            command = new ConsoleCommand(serverCommand.substring(0, index), serverCommand.substring(index + 1).split("\t", -1));
        }
        this.processServerCommand(command);
    }

    /**
     * Runs a command locally as if sent by the server; failures are logged instead of propagated.
     */
    public void fakeServerCommand(ConsoleCommand serverCommand) {
        try {
            this.processServerCommand(serverCommand);
        } catch (AppProtocolException e) {
            Log.Client.errorShort("Error processing fake server command", e);
        }
    }

    /**
     * Rejects every command by default; subclasses override this for the commands they know.
     */
    protected void processServerCommand(ConsoleCommand serverCommand) throws AppProtocolException {
        throw new AppProtocolException("Unknown server command '" + serverCommand.pretty() + "'");
    }

    protected IMessage msgx_command(DataInputStream in) throws IOException {
        String msg = in.readUTF();
        return () -> this.doCommand(msg);
    }

    protected IMessage msgx_serverupdate(DataInputStream in) throws IOException {
        // Each set bit i in the packed mask means update number i follows; updates are read in
        // ascending bit order, so a mask of 5 reads update 0 then update 2, and a set bit with no
        // known update throws while reading.
        int updatesBits = MiscIO.readPacked(in);
        var messages = new LinkedList<IMessage>();
        for (int i = 0; i < Integer.SIZE; i++) {
            if (!Misc.getBit(updatesBits, i))
                continue;
            messages.add(this.readServerUpdate(in, i));
        }
        return new MessageBlock(messages);
    }

    protected IMessage msgx_playerupdate(DataInputStream in) throws IOException {
        // The slot number is checked only when the message runs, through getPlayerNetwork; all
        // updates are applied first and fireChanged fires once afterwards.
        int slot = in.readUnsignedByte();
        int updatesBits = MiscIO.readPacked(in);
        var messages = new LinkedList<ObjMessage<P>>();
        for (int i = 0; i < Integer.SIZE; i++) {
            if (!Misc.getBit(updatesBits, i))
                continue;
            messages.add(this.readPlayerUpdate(in, i));
        }

        return () -> {
            var player = this.getPlayerNetwork(slot);
            for (ObjMessage<P> message : messages) {
                message.run(player);
            }
            player.fireChanged();
        };
    }

    protected ObjMessage<P> readPlayerUpdate(DataInputStream in, int nr) throws IOException {
        switch (nr) {
        case GameProtocol.PLAYERUPDATE_FLAGS: {
            int flags = MiscIO.readPacked(in);
            return p -> p.readFlags(flags);
        }
        case GameProtocol.PLAYERUPDATE_NAME: {
            String name = in.readUTF();
            return p -> p.setName(name);
        }
        case GameProtocol.PLAYERUPDATE_PING: {
            // readChar reads two bytes as an unsigned value, so ping ranges from 0 to 65535.
            int ping = in.readChar();
            return p -> p.setPing(ping);
        }
        default: {
            throw new AppProtocolException("Unknown type of player update (" + nr + ")");
        }
        }
    }

    /**
     * Hook called after two slots traded places; each already carries its new number.
     */
    protected void onSwapped(P slot1, P slot2) { }

    protected IMessage msgx_initSlot(DataInputStream in) throws IOException {
        return this.msgx_join(in);
    }

    protected abstract P createSlot();

    /**
     * Applies the server-reported player limit when run.
     */
    protected class MaxplayersMessage implements IMessage {
        public int num;

        public MaxplayersMessage(int num) {
            this.num = num;
        }

        @Override
        public void run() {
            GameState.this.setMaxPlayers(this.num);
        }
    }

    public GameState<C, P, U, G>.MaxplayersMessage msgx_readMaxplayers(DataInputStream in) throws IOException {
        // The byte is passed to NetUtil.range with bounds 1 and the protocol maximum before it is
        // stored.
        return new MaxplayersMessage(NetUtil.range(in.readUnsignedByte(), 1, this.protocol.getMaxPlayers()));
    }

    public IMessage msgx_setConnecting(DataInputStream in) throws IOException {
        return this.readMsgConnecting(in, in.readUnsignedByte());
    }

    public IMessage msgx_addPlayer(DataInputStream in) throws IOException {
        return this.readMsgAddPlayer(in, in.readUnsignedByte());
    }

    public IMessage msgx_removePlayer(DataInputStream in) throws IOException {
        // Reason extras are read now so the stream stays aligned; the slot lookup happens only
        // when the message runs.
        int slot = in.readUnsignedByte();
        int reason = in.readUnsignedByte();
        List<Object> argsRaw = new ArrayList<>();
        this.readRemovePlayerData(in, slot, reason, argsRaw);
        return () -> this.onRemovePlayer(this.getPlayerNetwork(slot), reason, argsRaw);
    }

    protected void onRemovePlayer(P player, int reason, List<Object> argsRaw) {
        // Arguments for the localized text put the name first, then the raw code for an unknown
        // reason, then any strings read from the stream; for slot 3, not playing, with unknown
        // reason 9 and no extras, they become "Player #3", 9 under key _RemoveReason_Undefined.
        String name;
        if (player.isPlaying()){
            name = player.getName();
        } else {
            name = "Player #" + player.getNr();
        }
        argsRaw.add(0, name);
        String localizationCode = ((GameClientApp)this.client).tryGetRemoveReasonTextByID(reason);
        if (localizationCode == null) {
            localizationCode = "Undefined";
            argsRaw.add(1, reason);
        }
        // A generic removal of a slot that is still connecting passes null instead of a text.
        player.onRemoved(reason == GameProtocol.REASON_GENERIC && player.isConnecting() ? null : new TextWithArguments("_RemoveReason_" + localizationCode, argsRaw.toArray()));
    }

    public IMessage msgx_swapSlot(DataInputStream in) throws IOException {
        // A self-swap is rejected while reading; at run time the two slot objects trade array
        // positions and each takes the other's number.
        int slotNr1 = NetUtil.rangeExclusive(in.readUnsignedByte(), this.protocol.getMaxPlayers());
        int slotNr2 = NetUtil.rangeExclusive(in.readUnsignedByte(), this.protocol.getMaxPlayers());
        if (slotNr1 == slotNr2){
            throw new AppProtocolException("Cannot swap slot " + slotNr1 + " with self");
        }
        return () -> {
            var slot1 = this.getPlayerNetwork(slotNr1);
            var slot2 = this.getPlayerNetwork(slotNr2);
            this.players[slotNr1] = slot2;
            this.players[slotNr2] = slot1;
            slot1.setNr(slotNr2);
            slot2.setNr(slotNr1);
            this.onSwapped(slot1, slot2);
        };
    }

    public AppState<C>.DisconnectMessage msgx_disconnect(DataInputStream in) throws IOException {
        int serverReason = in.readUnsignedByte();
        var reasonText = ((GameClientApp)this.client).getReasonByDisconnectMessage(serverReason);
        return this.readDisconnectReason(in, serverReason, reasonText);
    }

    protected AppState<C>.DisconnectMessage readDisconnectReason(DataInputStream in, int serverReason, String reasonText) throws IOException {
        // Version and custom-kick disconnects carry one extra string that becomes the text
        // argument; an unrecognized reason keeps its numeric code as the argument.
        if (serverReason == BaseProtocol.DISCONNECT_VERSION || serverReason == GameProtocol.DISCONNECT_CUSTOM_KICK) {
            return new DisconnectMessage(new TextWithArguments(reasonText, in.readUTF()));
        }
        if (reasonText.equals("UnknownServerReason")){
            return new DisconnectMessage(new TextWithArguments(reasonText, serverReason));
        }
        return new DisconnectMessage(new TextWithArguments(reasonText));
    }

    public IMessage msgx_chatMsg(DataInputStream in) throws IOException {
        int sender = in.readUnsignedByte(); // may be 255 if message from the server itself
        String msg = in.readUTF();
        // SLOT_SYSTEM maps to a null sender, which onChatMsg prints as Server.
        return () -> this.onChatMsg(msg, sender == GameProtocol.SLOT_SYSTEM ? null : this.getPlayerNetwork(sender));
    }

    protected void onChatMsg(String msg, P sender) throws AppProtocolException {
        System.out.println((sender == null ? "Server" : String.valueOf(sender.getNr()) + '/' + sender.getName()) + ": " + msg);
    }

    public IMessage readMsgAddPlayer(DataInputStream in, int slot) throws IOException {
        // Field data is parsed now; at run time the slot is reset before flags, name and ping are
        // applied, so nothing from an earlier occupant remains, and onConnected comes last.
        var pr = this.readAddPlayerData(in, slot);
        return () -> {
            P p = this.getPlayerNetwork(slot);
            p.reset();
            pr.run(p);
            p.onConnected();
        };
    }

    public IMessage readMsgConnecting(DataInputStream in, int slot) throws IOException {
        return () -> this.getPlayerNetwork(slot).onConnecting();
    }

    public ObjMessage<P> readAddPlayerData(DataInputStream in, int slot) throws IOException {
        var messages = new ArrayList<ObjMessage<P>>();
        this.readAddPlayerData(in, slot, messages);
        return p -> {
            for (ObjMessage<P> runner : messages){
                runner.run(p);
            }
        };
    }

    /**
     * Flags, name and ping are read in this fixed order without a mask; an override can read more
     * fields after calling this.
     */
    protected void readAddPlayerData(DataInputStream in, int slot, List<ObjMessage<P>> messages) throws IOException {
        messages.add(this.readPlayerUpdate(in, GameProtocol.PLAYERUPDATE_FLAGS));
        messages.add(this.readPlayerUpdate(in, GameProtocol.PLAYERUPDATE_NAME));
        messages.add(this.readPlayerUpdate(in, GameProtocol.PLAYERUPDATE_PING));
    }

    public void readRemovePlayerData(DataInputStream in, int slot, int reason, List<Object> list) throws IOException {
        // Only wrong-version and custom-kick removals carry an extra string.
        if (reason == GameProtocol.REASON_WRONG_VERSION || reason == GameProtocol.REASON_CUSTOM_KICK){
            list.add(in.readUTF());
        }
    }

    protected void setServerName(String newName) {
        this.serverName = newName;
    }

    protected abstract class JoinMessage implements IMessage {
        /**
         * Local player ID the server is answering.
         */
        public final int Who;

        public JoinMessage(int who) {
            this.Who = who;
        }
    }

    protected GameState<C, P, U, G>.JoinMessage msgx_join(DataInputStream in) throws IOException {
        // Reads the local player ID, then the assigned slot number; at run time an unknown local
        // ID is ignored, a second acceptance of the same local player throws, and admin status is
        // rechecked once the player holds its slot.
        int iWho = in.readUnsignedByte();
        int playerNr = in.readUnsignedByte();
        return new JoinMessage(iWho) {
            @Override
            public void run() throws AppProtocolException {
                Log.Client.info("Got a slot for local player " + Who + " as player " + playerNr);
                var me = (LocalPlayer)((GameClientApp)GameState.this.client).localPlayers.get(this.Who);
                if (me == null){
                    return;
                }
                if (me.isConnected()){
                    throw new AppProtocolException("Cannot accept a player that was accepted already (" + Who + " -> " + playerNr + ")");
                }
                var player = GameState.this.getPlayerNetwork(playerNr);
                me.onConnected(player);
                GameState.this.checkIsAdmin();
            }
        };
    }

    protected IMessage msgx_nojoin(DataInputStream in) throws IOException {
        int who = in.readUnsignedByte();
        return () -> {
            Log.Client.info("Got a nojoin for local player " + who);
            // Local player 0 cannot be refused; other unknown IDs are ignored, and refusing one
            // that already holds a slot throws.
            if (who == 0)
                throw new AppProtocolException("Cannot refuse local player " + who);
            var player = (LocalPlayer)((GameClientApp)this.client).localPlayers.get(who);
            if (player != null){
                if (player.isConnected())
                    throw new AppProtocolException("Cannot refuse a local player that has been accepted (" + who + ")");
                player.onRefuse();
            }
        };
    }

    /**
     * Collects messages while a block is active; startBlock sets _isBlockActive and endBlock
     * clears it.
     */
    private List<IMessage> _blockMsgs = new ArrayList<>();
    private boolean _isBlockActive;

    /**
     * Returns true when the message was queued to run later, and false with no block active. For a
     * block-ending message, doImmediatelyMustStartBlock closes the block, the message joins the
     * queue and the whole queue runs at once, so false is returned.
     */
    boolean tryAddBlockMessage(IMessage message) throws AppProtocolException {
        if (!this._isBlockActive){
            return false;
        }
        if (message instanceof IBlockEndingMessage){
            IBlockEndingMessage blockEnding = (IBlockEndingMessage)message;
            if (blockEnding.doImmediatelyMustStartBlock()){
                this._blockMsgs.add(message);
                this.onBlockEnd();
                return false;
            }
        }
        this._blockMsgs.add(message);
        return true;
    }

    /**
     * One-shot switch: when set, processBlockMessages logs the class name of each queued message
     * it runs, then clears the switch.
     */
    public boolean ListBlockMessages;
    public IMessage msg_startBlock(DataInputStream in) throws IOException {
        return this::startBlock;
    }

    public IBlockEndingMessage msg_endBlock(DataInputStream in) throws IOException {
        // Test aid: one request makes the reading thread pause once here before the end-block
        // message is returned; volatile lets a request from another thread be seen.
        if (this.causeLag){
            this.causeLag = false;
            Misc.sleep(500);
        }
        // run does nothing; the work is in doImmediatelyMustStartBlock, which ends the block as
        // tryAddBlockMessage queues this message.
        return new IBlockEndingMessage() {
            @Override
            public void run() throws AppProtocolException {
            }

            @Override
            public boolean doImmediatelyMustStartBlock() throws AppProtocolException {
                GameState.this.endBlock();
                return true;
            }
        };
    }

    private volatile boolean causeLag = false;
    public void causeLag(){
        this.causeLag = true;
    }

    protected void startBlock() throws AppProtocolException {
        this._isBlockActive = true;
    }

    protected void endBlock() throws AppProtocolException {
        this._isBlockActive = false;
    }

    protected void onBlockEnd() throws AppProtocolException {
        this.processBlockMessages();
    }

    private List<IMessage> _blockMsgs2 = new ArrayList<>();
    /**
     * Swaps the lists before running, so messages queued while a run is underway go into the fresh
     * list instead of the one being iterated. If the client is unconnected both lists are dropped;
     * a disconnect during a run skips the rest, and finally clears the run list even when a
     * message throws.
     */
    protected void processBlockMessages() throws AppProtocolException {
        if (((GameClientApp)this.client).isUnconnected()){
            this._blockMsgs.clear();
            this._blockMsgs2.clear();
            return;
        }
        var temp = this._blockMsgs2;
        this._blockMsgs2 = this._blockMsgs;
        this._blockMsgs = temp;
        try {
            for (var msg : this._blockMsgs2) {
                if (this.ListBlockMessages)
                    Log.Client.info(Misc.getClassName(msg));
                msg.run();
                if (((GameClientApp)this.client).isUnconnected())
                    break;
            }
        } finally {
            this._blockMsgs2.clear();
        }
        this.ListBlockMessages = false;
    }

    public boolean isBlockActive() {
        return this._isBlockActive;
    }


    private final MyObservable<String> connectionStep = new MyObservable<>("");
    public final Observable<String> ConnectionStep = this.connectionStep.Getter;

    public int tryGetOwnPing(){
        var slot = ((GameClientApp)this.getClientApp()).getPrimaryLocalPlayer().getSlot();
        return slot == null ? -1 : slot.getPing();
    }

    public boolean isLowLatencyNetwork(){
        // A local server counts as low latency unless UseLagTest is set; otherwise the primary
        // player's ping must be 0 to 9, and having no slot (ping -1) counts as not low latency.
        if (this.isServerLocal() && !((GameClientApp)this.getClientApp()).UseLagTest){
            return true;
        }
        int ownPing = this.tryGetOwnPing();
        return ownPing >= 0 && ownPing < 10;
    }
}
