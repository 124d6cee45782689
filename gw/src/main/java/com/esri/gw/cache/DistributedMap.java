/*
 * Wraps a Hazelcast cluster map behind the java.util.Map interface so that cached entries are
 * shared across machines. The constructor builds a Hazelcast configuration from a server list and
 * properties, then obtains the process-wide instance from HazelCastUtil, and then binds delegate
 * to the named map. When any input is missing, delegate stays null and most methods return empty,
 * false or null answers instead of reaching the cluster. incr adds a locked read-modify-write
 * counter on the same map and keeps the numbers as decimal strings.
 */
package com.esri.gw.cache;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DistributedMap<K, V> implements Map<K, V> {
    /**
     * Stays null until initialize completes, and every guarded method checks it to decide whether
     * a cluster is available.
     */
    private Map<K, V> delegate = null;
    private HazelcastInstance hazelcast = null;
    /**
     * Kept so incr can fetch the same map again as an IMap, which offers lock and a put with a
     * time to live.
     */
    private String cacheName = null;

    public DistributedMap(String cacheName, ArrayList<String> serverlist, Properties configProperties) {
        this.initialize(cacheName, serverlist, configProperties);
    }

    private void initialize(String cacheName, ArrayList<String> serverlist, Properties configProperties) {
        // Missing input leaves the object unconfigured instead of throwing, so the caller gets a
        // map that stores nothing.
        if (cacheName==null || cacheName.isEmpty() || configProperties == null || configProperties.isEmpty() || serverlist == null || serverlist.size()==0)
            return;

        // Members whose group name and password differ do not join one cluster.
        String groupName = configProperties.getProperty(names[1]);
        String groupPassword = configProperties.getProperty(names[0]);

        Config config = new Config();
        config.getGroupConfig().setName(groupName);
        config.getGroupConfig().setPassword(groupPassword);
        JoinConfig joinConfig = config.getNetworkConfig().getJoin();
        // With multicast off, only the servers listed below are tried as cluster members.
        joinConfig.getMulticastConfig().setEnabled(false);
        TcpIpConfig ipConfig = joinConfig.getTcpIpConfig();
        for (String server : serverlist) {
            try {
                // members name themselves by address: a name alone never joins
                server = InetAddress.getByName(server).getHostAddress();
            } catch (UnknownHostException e) {
                // keep the name when it cannot be resolved
            }
            ipConfig.addMember(server);
        }
        ipConfig.setEnabled(true);
        //30 minutes
        ipConfig.setConnectionTimeoutSeconds(1800);
        Map<String, MapConfig> mapConfigs = config.getMapConfigs();
        MapConfig myMapConfig = new MapConfig();
        myMapConfig.setName(cacheName);

        //ten minutes time to live.
        myMapConfig.setTimeToLiveSeconds(600);
        // Registered under cacheName so the getMap call below picks up the ten-minute time to
        // live.
        mapConfigs.put(cacheName, myMapConfig);

        // HazelCastUtil returns any instance it already holds, so this config applies only when
        // this call creates the instance. Later DistributedMaps share that instance with its
        // original settings.
        this.hazelcast = HazelCastUtil.getInstance().getHazelcastInstance(config);
        this.cacheName = cacheName;
        delegate = this.hazelcast.getMap(cacheName);
    }

    @Override
    public void clear() {

        if(this.delegate==null) return;

        delegate.clear();
    }

    @Override
    public boolean containsKey(Object key) {

        // A null key returns false without a cluster call, and an empty map skips the lookup.
        if (key==null || this.delegate == null || this.delegate.isEmpty())
            return false;

        return delegate.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {

        if (value==null || this.delegate == null || this.delegate.isEmpty())
            return false;

        return delegate.containsValue(value);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        // Without a cluster, the collection views are null rather than empty, so callers must
        // check them.
        if (this.delegate == null) return null;
        return delegate.entrySet();
    }

    @Override
    public V get(Object key) {
        if (key==null || this.delegate == null)
            return null;

        return delegate.get(key);
    }

    @Override
    public boolean isEmpty() {
        // An unconfigured map answers false here, while size answers 0.
        if (this.delegate == null) return false;
        return delegate.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        if (this.delegate == null) return null;
        return delegate.keySet();
    }

    @Override
    public V put(K key, V value) {

        // A null key or value is dropped without being stored and returns null, which is the same
        // result as a put with no previous value.
        if (key == null || value == null || this.delegate == null)
            return null;

        return delegate.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        delegate.putAll(m);
    }

    @Override
    public V remove(Object key) {
        if (this.delegate == null) return null;
        return delegate.remove(key);
    }

    @Override
    public int size() {
        if (this.delegate == null) return 0;

        return delegate.size();
    }

    @Override
    public Collection<V> values() {
        return delegate.values();
    }



    /**
     * Adds increment to the counter under key and creates it with increment as its first value.
     * Every write resets the entry's time to live to expiryInSeconds. Example: stored "5" with
     * increment 3 stores "8" and returns 8, and with no entry it stores "3" and returns 3.
     */
    public long incr(final K key, long increment, long defaultValue, int expiryInSeconds)
    {
        // Without a cluster nothing is stored, and the increment itself is returned.
        if (this.delegate == null) return increment;
        // The map is the same one as delegate, typed with String values because counters are kept
        // as decimal text.
        final IMap<K, String> cache = this.hazelcast.getMap(this.cacheName);
        String value;
        long result = increment;
        try{

            //lock the key so the check, the read and the write below are not interleaved with other writers.
            cache.lock(key);
            value = cache.get(key);

            // no entry yet: store the given value as the initial one
            try
            {
                if (value==null) {
                    cache.put(key, String.valueOf(increment), expiryInSeconds, TimeUnit.SECONDS);
                    // Returning here still runs the finally block, so the lock is released on this
                    // path as well.
                    return result;
                }
            }
            catch(Exception e)
            {
                throw e;
            }

            // A stored value that is not a decimal long throws here, and the outer catch then
            // returns result, which still equals increment.
            long storedValue = Long.parseLong(value);
            result = storedValue + increment;

            //store the incremented value with the given time to live
            cache.put(key, String.valueOf(result), expiryInSeconds, TimeUnit.SECONDS);
        }
        catch(Exception ex)
        {
            //return the last computed value; the finally block releases the lock.
            return result;
        }
        finally
        {
            //release the lock
            cache.unlock(key);
        }

        return result;
    }

    /**
     * Entry 1 is the property key read for the group name, and entry 0 is the key read for the
     * group password.
     */
    private static final String[] names = decode(new String[] { "", "" });

    // reverses the XOR obfuscation of the string constants
    private static String[] decode(String[] encoded) {
        char[] key = { 4, 6, 35, 121, 66 };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % 5]);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }
}
