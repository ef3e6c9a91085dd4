/*
 * Plain mutable record of device details; Feedback embeds one as its info.
 */
package com.taltarex.companion.server;

public class DeviceInfo {
    public String devid;
    public String registration;

    public String model;
    public String make;
    public String rdVersion;
    public String andVersion;
}
