/*
 * Extends the dedicated-server status record with game fields (session running time, in-progress
 * and open flags, AI count) and gives each client slot a version and an admin flag.
 */
package com.bellavio.ioengine.game.server;

import com.bellavio.ioengine.app.server.DedicatedInfo;

import java.time.Duration;

public class GameDedicatedInfo extends DedicatedInfo {
    public Duration time_sessionRunning;
    public boolean inProgress;
    public boolean open;
    public int numAIs;

    public static class GameClientSlot extends ClientSlot {
        public String version;
        public boolean admin;
    }

    @Override
    public GameClientSlot makeClientSlot() {
        return new GameClientSlot();
    }
}
