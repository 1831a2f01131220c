/*
 * Immutable holder for the region text that a lookup returns for an ip.
 */
package com.bravaza.core.model;

/**
 * ip地址的地区信息
 */
public class IpInfo {
    private final String ipAddress;

    public IpInfo(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
