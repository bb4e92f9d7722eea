/*
 * Server-side client base exposing application data through getData, with generics binding each
 * client to one ServerApp type and its AppData type.
 */
package com.bellavio.ioengine.app.server;

import com.bellavio.ioengine.base.server.BaseClient;

public  abstract  class  Client<T extends ServerApp<U,?>,U extends AppData<T>> extends BaseClient<T>
{

    public Client(T _parent)
    {
        super(_parent);
    }


        public U getData()
        {
            return Server.getData();
        }






}
