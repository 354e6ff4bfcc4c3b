/*
 * A mutable data holder for one server entry; the adapters display ipName and use isConnected to
 * mark the current selection.
 */
package com.tornetia.model;

public class Server {
    public String ip;
    public String bundleName;
    public String ipName;
    public String note;
    public String typeTxt;
    public String priority;
    public String config;
    public int type;
    public int network;
    public int connectType;
    public String sslIP;
    public boolean isConnected;
}
