/*
 * Gives each link connection type an explicit integer code and builds a static reverse map from
 * code to constant.
 */
package com.dortatix.framework.services.transfer;

import java.util.HashMap;
import java.util.Map;

enum TransferLinkConnectionType {

    //Constants
    LAN(0),
    WifiDirect(1),
    Hotspot(2),
    Bluetooth(3);

    //Member Variables
    private int value;
    private static Map map = new HashMap<>();

    //Constructors
    private TransferLinkConnectionType(int value) {
        this.value = value;
    }

    //Methods
    public static TransferLinkConnectionType valueOf(int connectionType) {
        return (TransferLinkConnectionType) map.get(connectionType);
    }

    static {
        for (TransferLinkConnectionType linkConnectionType : TransferLinkConnectionType.values()) {
            map.put(linkConnectionType.value, linkConnectionType);
        }
    }
}
