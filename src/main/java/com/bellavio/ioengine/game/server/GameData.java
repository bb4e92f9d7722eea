/*
 * Keeps the server-side game state: a slot array sized once from the protocol's player maximum, a
 * separate active limit maxPlayers, a pool of AI names, the in-progress flag and an accumulated
 * session clock. initialize must run before any slot lookup, since lookups index slots directly.
 * Player events are broadcast through server when it has clients, and they are passed on to the AI
 * of each other player. setMaxPlayers shrinks the limit by moving occupants down and kicking the
 * rest. checkSlots is guarded by two flags, so doSlotCheck never runs re-entrantly or during a
 * resize.
 */
package com.bellavio.ioengine.game.server;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.Stopwatch;
import com.bellavio.ioengine.app.server.AppData;
import com.bellavio.ioengine.game.GameProtocol;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public abstract class GameData<P extends Player<? extends GameData<P, S, C>, S, C, ? extends BaseAI<P, ? extends GameData<P, S, C>>>, S extends GameServerApp<?, ? extends GameData<P, S, C>, P, C>, C extends GameClient<S, ? extends GameData<P, S, C>, P>>
        extends AppData<S> {

    /**
     * AI_PLACEHOLDER_NAME is passed to Misc.removeRandom together with the list; addAIName never
     * puts that name into the list.
     */
    public String getRandomAIName() {
        return Misc.removeRandom(aiNames, AI_PLACEHOLDER_NAME);
    }

    public void addAIName(String name) {
        if (!name.equals(AI_PLACEHOLDER_NAME))
            aiNames.add(name);
    }

    @Override
    protected void initialize() {
        // Sized by the protocol maximum, not by maxPlayers, so slots beyond the active limit still
        // exist and are visited by tick, hasAdmin and the stream and count methods.
        slots = new PlayerSlot[server.getProtocol().getMaxPlayers()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = createSlot();
            slots[i].init(i, this);
        }
        gameInProgress = false;
        aiNames.clear();
        fillAINames(aiNames);
        // checkingSlots starts true, so this and every other checkSlots call return early until
        // onServerStarted clears it after the start commands have run.
        checkSlots();
    }

    /**
     * Written in a fixed order: the server's start updates, then each slot's info by index, then
     * the receiving client's own info.
     */
    protected void writeStartInfo(DataOutputStream dos, C client) throws IOException {
        server.writeStartUpdates(dos, client);
        for (PlayerSlot slot : slots)
            slot.writeStartInfo(dos);
        client.writeStartInfo(dos);
    }

    protected void fillAINames(List<String> names) {
        // Overload this for list of ai names
    }

    /**
     * Ticks the player in every slot, including slots at or above maxPlayers; empty slots are
     * skipped.
     */
    protected void tick() {
        for (int i = 0; i < slots.length; i++) {
            P pi = tryGetPlayer(i);
            if (pi != null)
                pi.tick();
        }
    }

    public void checkSlots() {
        if (checkingSlots || changingMaxPlayers)
            return;
        // Set around doSlotCheck so that a checkSlots call made from inside it returns at once
        // instead of recursing.
        checkingSlots = true;
        doSlotCheck();
        checkingSlots = false;
    }

    // Overload in the game module to force general playing limits
    protected void doSlotCheck() {
    }

    protected PlayerSlot createSlot() {
        return new PlayerSlot();
    }

    public void onPlayerConnecting(PlayerSlot s) {
        if (!server.isEmpty())
            server.sendToAll(server.msgConnecting(s));
    }

    public void onPlayerAdded(PlayerSlot s) {
        if (!server.isEmpty())
            server.sendToAll(server.msgAddPlayer(s));
        // The broadcast happens whenever clients are present, but AIs are told only during a
        // running game; the loop skips the new player, so its own AI is not notified of its own
        // arrival.
        if (!isGameInProgress())
            return;
        P pl = s.getPlayer();
        for (int i = 0; i < slots.length; i++) {
            P pi = tryGetPlayer(i);
            if (pi != null && pi != pl) {
                BaseAI<P, ?> ai = pi.getAI();
                if (ai != null)
                    ai.onPlayerAdded(pl);
            }
        }
    }

    protected void onStartGame(boolean restartTime) {
        // The stopwatch restarts here, and starting adds nothing to the base time, so the session
        // clock resumes from time_sessionBaseTime, or from zero when restartTime is true.
        sw_sessionStart = Stopwatch.start();
        setGameInProgress(true, restartTime);
        for (int i = 0; i < slots.length; i++) {
            P pi = tryGetPlayer(i);
            if (pi != null) {
                BaseAI<?, ?> ai = pi.getAI();
                if (ai != null)
                    ai.onGameStarted();
            }
        }
    }

    protected void setGameInProgress(boolean inProgress, boolean restartTime) {
        if (inProgress == gameInProgress)
            return;

        // Stopping adds the elapsed stopwatch time to the base unless restartTime zeroes it. For
        // example, a 5 s run stopped without restart leaves 5 s; if it is restarted without
        // restartTime and runs 2 s more, getSessionTime reports 7 s.
        if (inProgress) {
            if (restartTime)
                time_sessionBaseTime = 0;
        } else
            time_sessionBaseTime = restartTime ? 0 : time_sessionBaseTime + Stopwatch.getNanos(sw_sessionStart);

        gameInProgress = inProgress;
    }

    public abstract P createPlayer();

    public P addPlayer(PlayerSlot slot) {
        return addPlayer(slot, null);
    }

    public P addPlayer(PlayerSlot slot, C client) {
        return addClientPlayer(slot, client, 0);
    }

    public P addClientPlayer(PlayerSlot slot, C client, int localId) {
        // Every add path ends here; addPlayer uses localId 0, and tryAddAI passes a null client.
        P player = createPlayer();
        // This is an unchecked call through the raw Player type.
        ((Player) player).init(this, server, slot, client, localId);
        return player;
    }

    public PlayerSlot tryGetSlot(int nr) {
        // Out-of-range numbers give null instead of throwing; an index at or above maxPlayers
        // still returns its slot.
        return nr >= 0 && nr < slots.length ? slots[nr] : null;
    }

    public PlayerSlot[] getSlots() {
        return slots;
    }

    public PlayerSlot tryGetFreeSlot() {
        return tryGetFreeSlotImpl(null);
    }

    protected PlayerSlot getFreeSlot(PlayerSlot orThisSlot) {
        return tryGetFreeSlotImpl(orThisSlot);
    }

    protected PlayerSlot tryGetFreeSlotImpl(PlayerSlot orThisSlot) {
        // Scans only indexes below maxPlayers and returns the first slot that is open or is
        // orThisSlot, so the result never lies after orThisSlot; it returns null when nothing
        // qualifies.
        for (int i = 0; i < maxPlayers; i++)
            if (slots[i].isOpen() || slots[i] == orThisSlot)
                return slots[i];
        return null;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    protected void onSwapped(PlayerSlot slot1, PlayerSlot slot2) {
        // impl in game
    }

    public void setMaxPlayers(int newMax) {
        // While this is set, checkSlots returns at once, so slot checks triggered by the moves and
        // kicks below are skipped.
        changingMaxPlayers = true;
        // Clamped to 1..protocol maximum; with a maximum of 8, a request of 0 becomes 1 and 12
        // becomes 8.
        newMax = Misc.clamp(newMax, 1, server.getProtocol().getMaxPlayers());
        if (maxPlayers > newMax) {
            // need to swap players to new slots
            for (int i = newMax; i < slots.length; i++) {
                PlayerSlot s = slots[i];
                if (s.isOpen() || s.isClosed())
                    continue;
                P ps = s.getPlayer();

                // getFreeSlot still searches below the old maxPlayers. With an old limit of 8, a
                // new limit of 4, slots 0–4 full and slot 5 open, the player in slot 4 stays and
                // the one in 6 moves to 5; both are then kicked by the next loop.
                int newSlot = getFreeSlot(s).getNr();
                int oldSlot = s.getNr();
                if (newSlot != oldSlot) {
                    Log.Server.info("Moved " + ps.getName() + " from slot " + oldSlot + " to slot " + newSlot);
                    // The two slot objects trade array positions and are renumbered, so each
                    // slot's number keeps matching its index.
                    PlayerSlot sOld = slots[newSlot];
                    slots[newSlot] = s;
                    slots[oldSlot] = sOld;
                    sOld.setNr(oldSlot);
                    s.setNr(newSlot);
                    onSwapped(s, sOld);
                    if (server.isEmpty())
                        continue;
                    server.sendToAll(server.msgSwapSlot(oldSlot, newSlot));
                }
            }
        }
        // Any occupant left beyond the new limit is kicked, including occupants that could not be
        // moved down. Closed slots are skipped here, as in the swap loop.
        for (int i = newMax; i < slots.length; i++) {
            PlayerSlot s = slots[i];
            if (s.isOpen() || s.isClosed())
                continue;
            s.getPlayer().kick(false);
        }
        // Stored only after the moves, because getFreeSlot above depends on the old value.
        maxPlayers = newMax;
        server.update(GameProtocol.SERVERUPDATE_MAXPLAYERS);
        checkSlots();
        changingMaxPlayers = false;
    }

    public boolean tryKick(int nr, boolean ban) {
        // The lookup is range-checked, so any number, even a negative one, yields false when no
        // player is there.
        P p = tryGetPlayerSlotMayBeBad(nr);
        if (p == null)
            return false;
        GameClient<?, ?, ?> client = p.getClient();
        // The IP is banned only when the player has a client whose address is known; otherwise the
        // player is still kicked with the ban flag.
        if (ban && client != null) {
            InetAddress addr = client.tryGetIPAddr();
            if (addr != null)
                server.addBan(addr);
        }
        p.kick(ban);
        return true;
    }

    public boolean hasAdmin() {
        // Looks at every slot, including those above maxPlayers, and counts admins whether or not
        // they are connected.
        return Arrays.stream(slots).anyMatch(x -> {
            P player = x.getPlayer();
            if (player != null && player.isAdmin())
                return true;
            return false;
        });
    }

    public Iterable<P> enumerateConnectedPlayers(Predicate<P> predicate) {
        return MiscLINQ.iter(streamConnectedPlayers(predicate));
    }

    public Iterable<P> enumerateConnectedPlayers() {
        return MiscLINQ.iter(streamConnectedPlayers());
    }

    public Stream<P> streamConnectedPlayers(Predicate<P> predicate) {
        // The predicate is tested only after the null and connection checks pass, so it never
        // receives null.
        return Arrays.stream(slots).map(x -> x.<P>getPlayer()).filter(x -> x != null && x.isConnected() && predicate.test(x));
    }

    public Stream<P> streamConnectedPlayers() {
        return Arrays.stream(slots).map(x -> x.<P>getPlayer()).filter(x -> x != null && x.isConnected());
    }

    public Stream<P> streamAllPlayers() {
        return Arrays.stream(slots).map(x -> x.<P>getPlayer()).filter(x -> x != null);
    }

    public Stream<P> streamAllPlayers(Predicate<P> predicate) {
        return Arrays.stream(slots).map(x -> x.<P>getPlayer()).filter(x -> x != null && predicate.test(x));
    }

    public Iterable<P> enumerateAllPlayers() {
        return MiscLINQ.iter(streamAllPlayers());
    }

    public Iterable<P> enumerateAllPlayers(Predicate<P> predicate) {
        return MiscLINQ.iter(streamAllPlayers(predicate));
    }

    public int countUsedSlots() {
        return (int) Arrays.stream(slots).filter(x -> x.isOccupied()).count();
    }

    public int countFreeSlots() {
        return (int) Arrays.stream(slots).filter(x -> x.isOpen()).count();
    }

    public int countConnectedPlayers() {
        return (int) Arrays.stream(slots).filter(x -> x.isPlaying()).count();
    }

    public int countAIs() {
        return (int) Arrays.stream(slots).filter(x -> {
            P player = x.getPlayer();
            if (player != null && player.isAI())
                return true;
            return false;
        }).count();
    }

    public boolean isSingleplayer() {
        return !server.isNetwork();
    }

    // Overwrite this if multiplayer active matches cannot be joined
    public boolean isMidgameJoiningAllowed() {
        return true;
    }

    public boolean isOpenGame() {
        return openGame;
    }

    public void setOpenGame(boolean val) {
        openGame = val;
        server.updateFlags();
    }

    public P getPlayerByName(String name, P notThisOne, boolean caseSensitive) {
        // When caseSensitive is false, both sides are upper-cased. Only connected players are
        // compared, and notThisOne is skipped so that a player never clashes with itself.
        if (!caseSensitive)
            name = Misc.toUpper(name);
        for (PlayerSlot slot : slots) {
            P p = slot.getPlayer();
            if (p != null && p != notThisOne && p.isConnected() && (caseSensitive ? p.getName() : Misc.toUpper(p.getName())).equals(name))
                return p;
        }
        return null;
    }

    public String makeNameValid(String name, P notThis) {
        name = Misc.sanitizeName(name);
        if (name.isEmpty())
            name = "Player " + (notThis.getSlot().getNr() + 1);
        if (getPlayerByName(name, notThis, false) == null)
            return name;
        // On a case-insensitive clash, a counter prefix is tried: if "Bob" is taken, "(1)Bob" is
        // tried, then "(2)Bob". Each candidate is cut to the protocol's name length, which can
        // shorten the name itself.
        int i = 0;
        String candidateName;
        int maxLength = server.getProtocol().getMaxPlayerNameLength();
        do {
            i++;
            candidateName = Misc.limitLength("(" + i + ")" + name, maxLength);
        } while (getPlayerByName(candidateName, notThis, false) != null);
        return candidateName;
    }

    public boolean isGameInProgress() {
        return gameInProgress;
    }

    public Duration getSessionTime() {
        // Base time from earlier runs plus the live stopwatch while a game runs; a stopped game
        // reports only the base.
        return Duration.ofNanos(time_sessionBaseTime + (isGameInProgress() ? Stopwatch.getNanos(sw_sessionStart) : 0));
    }

    protected boolean canAddAI() {
        if (isGameInProgress() && !isMidgameJoiningAllowed())
            return false;
        return true;
    }

    public P tryAddAI() {
        // Refused during a running game only when midgame joining is disallowed; otherwise the AI
        // takes the first free slot below maxPlayers, or null is returned.
        if (!canAddAI())
            return null;
        PlayerSlot s = tryGetFreeSlot();
        return s != null ? addPlayer(s) : null;
    }

    public P tryGetPlayerSlotMayBeBad(int slotNr) {
        if (slotNr < 0 || slotNr >= slots.length)
            return null;
        return tryGetPlayer(slotNr);
    }

    public P tryGetPlayer(int slotNr) {
        // Indexes slots directly, so an out-of-range number throws; tryGetPlayerSlotMayBeBad
        // checks the range first.
        return slots[slotNr].getPlayer();
    }

    public P tryGetPlayer(PlayerSlot slot) {
        return slot.getPlayer();
    }

    public P getPlayer(int slotNr) {
        P player = tryGetPlayer(slotNr);
        if (player == null)
            throw new IllegalStateException("Player '" + slotNr + "' is null");
        return player;
    }

    public void sendToBots(P sender, String sMsg) {
        // Every slot's AI receives the message, including an AI belonging to the sender.
        for (int i = 0; i < slots.length; i++) {
            P pi = tryGetPlayer(i);
            if (pi != null) {
                BaseAI<P, ?> ai = pi.getAI();
                if (ai != null)
                    ai.onChatMessage(sender, sMsg);
            }
        }
    }

    protected PlayerSlot[] slots;
    /**
     * Active player limit. initialize does not set it; setMaxPlayers stores it clamped to
     * 1..protocol maximum.
     */
    protected int maxPlayers;
    protected final List<String> aiNames = new ArrayList<>();
    protected boolean changingMaxPlayers;
    protected boolean gameInProgress;
    protected boolean openGame;
    private static final String AI_PLACEHOLDER_NAME = "ai_name";
    /**
     * Handle from Stopwatch.start, read through Stopwatch.getNanos.
     */
    protected long sw_sessionStart;
    /**
     * Nanoseconds accumulated from earlier runs of the session.
     */
    protected long time_sessionBaseTime;
    protected boolean checkingSlots = true;
}
