package com.telroto.ariavpn.data.model;

/**
 * A server of the list: its name and the URL of its .ovpn file, e.g. "servers/x.ovpn".
 */
public class VpnConfigFile {

    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The spinner shows this.
     */
    @Override
    public String toString() {
        return name;
    }
}
