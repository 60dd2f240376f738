// Stand-in for the Samsung Accessory SDK's SAPeerAgent: the app on a watch that an agent talks to.
// SAWatch.attach makes one; it also holds what the watch has received, for SAWatch to hand out.
package com.samsung.android.sdk.accessory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SAPeerAgent {
    private final String appName;
    private final String peerId;
    private final int maxAllowedDataSize;
    private final Accessory accessory;
    /** Bytes the phone sent, per channel id; guarded by SAWatch.class. */
    final Map<Integer, List<byte[]>> received = new HashMap<>();
    /** Files the phone transferred, path to content; guarded by SAWatch.class. */
    final Map<String, byte[]> files = new LinkedHashMap<>();

    SAPeerAgent(String appName, String peerId, int maxAllowedDataSize, String productId) {
        this.appName = appName;
        this.peerId = peerId;
        this.maxAllowedDataSize = maxAllowedDataSize;
        this.accessory = new Accessory(productId);
    }

    public String getAppName() {
        return appName;
    }

    public String getPeerId() {
        return peerId;
    }

    public int getMaxAllowedDataSize() {
        return maxAllowedDataSize;
    }

    public Accessory getAccessory() {
        return accessory;
    }

    @Override
    public String toString() {
        return "SAPeerAgent[" + appName + ", " + peerId + "]";
    }

    /** The watch device the peer app runs on. */
    public static class Accessory {
        private final String productId;

        Accessory(String productId) {
            this.productId = productId;
        }

        public String getProductId() {
            return productId;
        }
    }
}
