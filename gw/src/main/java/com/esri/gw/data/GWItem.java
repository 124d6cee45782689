/*
 * Holds an immutable item id, which GWContent uses as the key for provisions, apps and verified
 * records.
 */
package com.esri.gw.data;

/** The item a marketplace listing offers. */
public class GWItem {

    private final String id;

    public GWItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
