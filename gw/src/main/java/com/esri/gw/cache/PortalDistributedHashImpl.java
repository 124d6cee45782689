/*
 * Implements MemoryCache on a DistributedMap whose cluster is made of the portal's machines. The
 * constructor reads the site key, the site password and the machine names from the portal config
 * store, but only when the site is initialized. Otherwise distributedMap stays null and each
 * method does nothing: get then returns null and incr returns the increment. Keys are strings and
 * values are any object.
 */
package com.esri.gw.cache;

import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;

import java.util.ArrayList;
import java.util.Properties;

public class PortalDistributedHashImpl implements MemoryCache  {

    public PortalDistributedHashImpl(String cacheName)
    {
        // Set before any check, so each early return leaves the cache disabled.
        distributedMap = null;

        if (SiteManager.getInstance().isSiteInitialized()) {
            ConfigStore configStore = ConfigStoreFactory.getConfigStore();
            if (configStore == null) {
                return;
            }
            SiteConfig config = configStore.getSiteConfig();
            if (config == null) {
                return;
            }
            //clustering properties taken from the site key and password.
            Properties configProperties = new Properties();
            configProperties.setProperty(names[1], config.getSiteKey());
            configProperties.setProperty(names[0], config.getSitePassword());

            ArrayList<String> listOfServers = new ArrayList<String>();

            // Machine names are passed as they are, and DistributedMap resolves each one to an
            // address.
            for (PortalMachine machine : configStore.getAllPortalMachines()) {
                listOfServers.add(machine.getMachineName());
            }
            distributedMap = new DistributedMap<String, Object>(cacheName, listOfServers, configProperties);
        }
    }


    public void set(String key, int expiration, Object obj)
    {
        //the expiration is ignored; the map's time to live applies.
        if (distributedMap!=null)
            distributedMap.put(key, obj);
    }

    public void set(String key, Object obj)
    {
        if(distributedMap!=null)
            distributedMap.put(key, obj);
    }

    /**
     * Checking containsKey first means a null key yields null, and a hit costs two cluster calls.
     */
    public Object get(String key) {

        Object value = null;
        if(distributedMap!=null){
            //if the key is present, set the value to be returned, otherwise value will not be returned.
            if(distributedMap.containsKey(key))
                value = distributedMap.get(key);
        }
        return value;
    }

    public void delete(String key)
    {
        if(distributedMap!=null)
            distributedMap.remove(key);
    }

    /**
     * The int increment widens to long, and the delegate stores it as the first value when key is
     * absent. duration becomes the entry's time to live in seconds.
     */
    public long incr(String key, int increment, long defaultValue, int duration)
    {
        if (distributedMap!=null) {
            return  distributedMap.incr(key, increment, defaultValue, duration);
        }
        // A disabled cache returns the increment, matching what an unconfigured DistributedMap
        // returns.
        return increment;
    }

    private static final String[] names = decode(new String[] { "", "" });

    // reverses the XOR obfuscation of the string constants
    private static String[] decode(String[] encoded) {
        char[] key = { 87, 111, 70, 13, 110 };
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

    private DistributedMap<String, Object> distributedMap;

    @Override
    public void clear() {
        // A Hazelcast map is shared, so clearing it empties the entries for every cluster member,
        // not only for this process.
        if (distributedMap != null)
            distributedMap.clear();
    }
}
