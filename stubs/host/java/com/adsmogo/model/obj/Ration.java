/*
 * Stand-in for the mediation host's ration (the host SDK can't be had here): one network's entry,
 * whose key the adapters read as JSON.
 */
package com.adsmogo.model.obj;

public class Ration {
    public String key;
    public int type;
    public boolean testmodel;
}
