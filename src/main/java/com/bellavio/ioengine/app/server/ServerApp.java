/*
 * Generic server application that owns an AppData made by the subclass, binds it back to this
 * server in serverInit and forwards the started event to it after the base handling. A table
 * filled in the constructor turns disconnect reason strings into BaseProtocol codes. While
 * running, getDedicatedInfo builds a fresh DedicatedInfo through overridable create, fill and
 * per-slot steps, so subclasses can extend the record types.
 */
package com.bellavio.ioengine.app.server;

import com.bellavio.helpers.Stopwatch;
import com.bellavio.ioengine.app.AppProtocol;
import com.bellavio.ioengine.base.BaseProtocol;
import com.bellavio.ioengine.base.NetworkActor;
import com.bellavio.ioengine.base.server.BaseServerApp;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public abstract class ServerApp<D extends AppData<? extends ServerApp<D,C>>,C extends Client<? extends ServerApp<D,C>,D> > extends BaseServerApp<C>
{
    protected D data;

    private final Map<String,Integer> clientDisconnectByReason = new HashMap<>();

    public ServerApp()
    {
        super();
        // Called from the constructor, so an override runs before the subclass's own fields are
        // initialized.
        fillClientDisconnectByReasonMapping(clientDisconnectByReason);

    }

    @Override
    protected void serverInit()
    {
        // The raw AppData cast lets this be passed, because D's bound names a wildcard server type
        // that this cannot be shown to match; initCreated then runs the data's initialize.
        data = createAppData();
        ((AppData) data).initCreated(this);
    }

    @Override
    protected void onServerStarted()
    {
        super.onServerStarted();
        data.onServerStarted();
    }

    protected void fillClientDisconnectByReasonMapping(Map<String,Integer> mapping)
    {
        mapping.put(NetworkActor.KICKED, BaseProtocol.DISCONNECT_KICK);
        mapping.put(NetworkActor.BANNED, BaseProtocol.DISCONNECT_BANNED);
        mapping.put(NetworkActor.WRONG_VERSION, BaseProtocol.DISCONNECT_VERSION);
        mapping.put(NetworkActor.FULL, BaseProtocol.DISCONNECT_FULL);
        mapping.put(NetworkActor.SERVERSTOP, BaseProtocol.DISCONNECT_SERVERSTOP);
    }

    /**
     * Gives null for any reason without a mapping, such as TIMEOUT, QUIT or PROTOCOL_ERROR in the
     * default table, and for any reasonID equal to no stored string key.
     */
    protected Integer getProtocolDisconnectReason(Object reasonID)
    {
        return clientDisconnectByReason.get(reasonID);
    }

    public abstract AppProtocol getProtocol();

    protected abstract D createAppData();



        public D getData() { return data; }



        /**
         * Gives null while the server is not running; otherwise each call creates and fills a new
         * snapshot.
         */
        public DedicatedInfo getDedicatedInfo()
        {   if(!running) return null;

            DedicatedInfo dediInfo = createDedicatedServerInfo();
            fillDediInfo(dediInfo);
            return dediInfo;
        }



        protected  DedicatedInfo createDedicatedServerInfo() { return new DedicatedInfo();}



    protected void fillDediInfo(DedicatedInfo info)
        {
            info.serverName = serverName;
            info.time_running = Stopwatch.getDuration(sw_start);
            info.maxClients = getMaxClients();
            info.noNetwork = networkFailed;
            info.connectedClients = 0;
            // One entry per slot id (below getMaxClients()); free slots stay null.
            info.clients = new DedicatedInfo.ClientSlot[getMaxClients()];

            // Clients that are not connected are skipped, so connectedClients counts only live
            // clients.
            for(C client : _clients)
            {if(! client.isConnected()) continue;
                info.connectedClients++;
                DedicatedInfo.ClientSlot slot = info.makeClientSlot();
                info.clients[client.getSlotId()] = slot;

                insertClientSlotDediInfo(info,client,slot);
            }
        }





    protected void insertClientSlotDediInfo(DedicatedInfo info, C client, DedicatedInfo.ClientSlot slot)
        {
            InetAddress addr = client.tryGetIPAddr();
            // A null address is shown as "local"; otherwise InetAddress.toString gives its
            // host-name/literal form.
            slot.ip = addr == null ? "local" : addr.toString();
            slot.name = client.getName();
            slot.greeted = client.isFullyConnected();
            slot.ping = client.getPing();
        }


}
