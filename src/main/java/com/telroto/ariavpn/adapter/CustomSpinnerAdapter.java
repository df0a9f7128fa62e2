package com.telroto.ariavpn.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.telroto.ariavpn.data.model.VpnConfigFile;

import java.util.List;

/**
 * Shows each server's name in the spinner; positions match the list's indexes.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<VpnConfigFile> {

    private final List<VpnConfigFile> asr;

    public CustomSpinnerAdapter(Context context, List<VpnConfigFile> asr) {
        super(context, android.R.layout.simple_spinner_item, asr);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.asr = asr;
    }

    public List<VpnConfigFile> getAsr() {
        return asr;
    }
}
