package com.quasanor.tachograf.license;

/**
 * What the licence server is told about this install: the trial's start time in seconds, and the
 * device's country and language codes.
 */
public class DeviceModel {
    public final Long startTime;
    public final String country;
    public final String language;

    public DeviceModel(Long startTime, String country, String language) {
        this.startTime = startTime;
        this.country = country;
        this.language = language;
    }
}
