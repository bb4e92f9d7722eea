/*
 * Holds application state tied to one server; initCreated stores the server before calling
 * initialize, so initialize can already use getServer.
 */
package com.bellavio.ioengine.app.server;

public abstract class AppData<S extends ServerApp<? extends AppData<S>, ?>>
{
	protected S server;


    	final void initCreated(S _server)
    	{
    	    server = _server;
    	    initialize();
    	}


    protected abstract void initialize();
	protected abstract void onServerStarted();


        public S getServer()
        {
            return server;
        }
}
