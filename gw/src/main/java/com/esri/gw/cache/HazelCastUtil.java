/*
 * Holds one Hazelcast instance for the process, created lazily from the first Config passed to
 * getHazelcastInstance, and later calls return that instance and ignore their config. The nested
 * holder class delays creating the singleton until getInstance is first called.
 */
package com.esri.gw.cache;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

public class HazelCastUtil {
    private HazelcastInstance instance = null;
    private static class Holder
    {
        private static final HazelCastUtil INSTANCE = new HazelCastUtil();
    }

    private HazelCastUtil()
    {

    }

    public static HazelCastUtil getInstance()
    {
       return Holder.INSTANCE;
    }

    public HazelcastInstance getHazelcastInstance(Config config)
    {
        if (this.instance == null)
            this.instance = Hazelcast.newHazelcastInstance(config);

        return this.instance;
    }

    public void shutdownHazelcastInstance()
    {
        if (this.instance!=null)
        {
            this.instance.shutdown();
        }
    }
}
