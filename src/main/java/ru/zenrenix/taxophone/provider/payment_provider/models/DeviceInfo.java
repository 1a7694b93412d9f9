/*
 * Wraps the device id the server registered as one immutable string, set by the constructor and
 * read through its getter.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * The device a Google Pay payment is made from, as the company server registered it.
 */
public class DeviceInfo {
    private final String deviceId;

    public DeviceInfo(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
