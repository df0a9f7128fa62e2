/*
 * Backs the server spinner with the VpnConfigFile list: each row shows the entry's toString, and a
 * spinner position indexes straight into the list that getServers returns.
 */
package com.telroto.ariavpn.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.telroto.ariavpn.data.model.VpnConfigFile;

import java.util.List;

/**
 * Shows each server's name in the spinner; positions match the list's indexes.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<VpnConfigFile> {

    private final List<VpnConfigFile> servers;

    public CustomSpinnerAdapter(Context context, List<VpnConfigFile> servers) {
        super(context, android.R.layout.simple_spinner_item, servers);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Keeps the very list passed to super, so getServers and the spinner's positions refer to
        // the same entries.
        this.servers = servers;
    }

    public List<VpnConfigFile> getServers() {
        return servers;
    }
}
