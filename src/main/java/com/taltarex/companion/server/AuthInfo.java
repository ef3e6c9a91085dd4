/*
 * Read-only record of a linked account's identities and server session. Having no setters or value
 * constructor, its fields are filled only by reflection or deserialization; their names match the
 * preference keys read elsewhere.
 */
package com.taltarex.companion.server;

import java.io.Serializable;

public class AuthInfo implements Serializable {
    private String GoogleEmail;
    private String ClientID;
    private String GoogleID;
    private String FacebookID;
    private String FacebookName;
    private String RunUser;
    private String RunToken;

    public String getClientId() {
        return ClientID;
    }

    public String getGoogleEmail() {
        return GoogleEmail;
    }

    public String getGoogleId() {
        return GoogleID;
    }

    public String getFacebookId() {
        return FacebookID;
    }

    public String getFacebookName() {
        return FacebookName;
    }

    public String getRunUser() {
        return RunUser;
    }

    public String getRunToken() {
        return RunToken;
    }

}
