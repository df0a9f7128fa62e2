/*
 * Holds one web API answer as plain fields with getters only. Nothing in the class sets them, so a
 * field the answer omits keeps its Java default of false, null or 0.
 */
package com.telroto.ariavpn.network;

import java.util.List;

/**
 * An answer of the web API; each call fills the fields it sends.
 */
public class Respo {

    private boolean status;
    private boolean expire;
    private String user;
    private String pass;
    private String expire_date;
    private String expire_date2;
    /**
     * A list, so one answer can carry several error messages at once.
     */
    private List<String> error;
    private String site_url;
    private String contact_url;
    private String telegram_url;
    private String instagram_url;
    /**
     * Read from the last_version key; the tests raise it in settings.json from 1.0 to 1.1 to make
     * the screen offer an update.
     */
    private float last_version;

    public boolean isStatus() {
        return status;
    }

    public boolean isExpire() {
        return expire;
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }

    public String getExpire_date() {
        return expire_date;
    }

    /**
     * The days left until the expiry date.
     */
    public String getExpire_date2() {
        return expire_date2;
    }

    public List<String> getError() {
        return error;
    }

    public String getSite_url() {
        return site_url;
    }

    public String getContact_url() {
        return contact_url;
    }

    public String getTelegram_url() {
        return telegram_url;
    }

    public String getInstagram_url() {
        return instagram_url;
    }

    public float getLast_version() {
        return last_version;
    }
}
