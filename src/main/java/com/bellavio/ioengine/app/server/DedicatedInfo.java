/*
 * Plain snapshot of a running server for status display: name, uptime, network-failure flag,
 * client counts and a per-slot array of client records, plus helpers that format the uptime.
 */
package com.bellavio.ioengine.app.server;

import java.time.Duration;

public  class DedicatedInfo
{
        public String serverName;
        public  boolean noNetwork;
        public  Duration time_running;
        public  int maxClients;
        public  int connectedClients;
        public ClientSlot[] clients;

        public static class ClientSlot
        {
                public String ip;
                public  String name;
                public  boolean greeted;
                public  int ping;
        }




        /**
         * Only whole seconds count and fractions are dropped; 90061 s splits into 1 day, leaving
         * 3661 s for 1 hour, then 61 s for 1 minute and 1 second, giving "1d 01:01:01".
         */
        public static String time2String(Duration d)
        {
            long time = d.getSeconds();
            long days = time / 86_400; time -= days * 86_400;
            long hours = time / 3_600; time -= hours * 3_600;
            long mins = time / 60; time -= mins * 60;
            long secs = time;
            return days + "d " + formatTime(hours) + ":" + formatTime(mins) + ":" + formatTime(secs);
        }
        public static String formatTime(long t)
        {
            if(t < 10) return "0" + t; else return "" + t;
        }

    public ClientSlot makeClientSlot()
    {
        return new ClientSlot();
    }
}
