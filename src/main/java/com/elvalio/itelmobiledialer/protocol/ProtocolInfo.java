package com.elvalio.itelmobiledialer.protocol;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A signalling protocol's server addresses, each "host:port".
 */
public class ProtocolInfo {
    private final List<String> addressList = new ArrayList<String>();

    public ProtocolInfo(String address) {
        addressList.add(address);
    }

    public List<String> getAddressList() {
        return addressList;
    }

    /** "host:port" as a resolved socket address. */
    public static InetSocketAddress getSocketAddress(String address) {
        int colon = address.lastIndexOf(':');
        return new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }
}
