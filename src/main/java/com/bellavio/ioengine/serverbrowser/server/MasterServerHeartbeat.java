/*
 * Keeps this server listed at a master server through query-string jobs run in an endless async
 * loop. The loop first sends an add job with the port and keeps the returned hash, then sends
 * update jobs spaced by a pause. dispose cancels the loop and, if a hash is held, sends a remove
 * job with a short timeout.
 */
package com.bellavio.ioengine.serverbrowser.server;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.web.MiscWeb;

import java.util.function.Consumer;

/**
 * Registers this server at the master server and keeps the registration alive with periodic heartbeats.
 */
public class MasterServerHeartbeat implements IDisposable {

    /**
     * 30.0 * 3 gives a 90-second pause between rounds.
     */
    private static final double HEARTBEAT_EVERY_SEC = 30.0 * 3, HEARTBEAT_UPDATE_TIMEOUT_SEC = 10.0, HEARTBEAT_KILL_TIMEOUT_SEC = 1.0;

    private final String _masterServerUrl;
    private VTask _taskCurrent;

    private String _hash;
    private boolean _pause = false;

    public MasterServerHeartbeat(String masterServerUrl, char port) {
        _masterServerUrl = Misc.notNull(masterServerUrl, "masterServerUrl");

        _taskCurrent = Async.whileDo(() -> {
            // Each pass returns one task, and the loop starts the next pass when it finishes, so a
            // pass either waits or sends one request.
            if(_pause) {
                _pause = false;
                return VTask.delay(HEARTBEAT_EVERY_SEC);
            }
            else if(_hash != null) {
                return requestAsync("update&hash=" + _hash, x -> {
                    // Any reply except "1", including null, forgets the hash, and because _pause
                    // stays false the next pass re-adds at once.
                    if(x == null || !x.equals("1")) _hash = null;
                    else _pause = true;
                });
            }
            else return requestAsync("add&port=" + (int)port, x -> {
                _pause = true;
                // The pause is set even when the add fails, so a rejected add is retried only
                // after the full delay; replies -1, -2, -3 and 0 are never kept as a hash.
                if(x != null && !x.equals("-1") && !x.equals("-2") && !x.equals("-3") && !x.equals("0")) _hash = x;
            });
        });
    }

    private VTask requestAsync(String parameter, Consumer<String> continuer) {
        return requestAsync(parameter, HEARTBEAT_UPDATE_TIMEOUT_SEC, continuer);
    }

    private VTask requestAsync(String parameter, double sec_timeout, Consumer<String> continuer) {
        return MiscWeb.getFirstLineAsync(_masterServerUrl + "?job=" + parameter, sec_timeout, 100)
                .awaitAndContinue(x -> continuer.accept(x.tryGetFirstLine()));
    }

    @Override
    public void dispose() {
        if(_taskCurrent != null) {
            _taskCurrent.cancel();
            _taskCurrent = null;
        }

        if(_hash != null) {
            _taskCurrent = requestAsync("remove&hash=" + _hash, HEARTBEAT_KILL_TIMEOUT_SEC, x -> _taskCurrent = null);
            _hash = null;
        }
    }

}
