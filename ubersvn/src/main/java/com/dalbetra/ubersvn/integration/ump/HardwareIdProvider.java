package com.dalbetra.ubersvn.integration.ump;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The hardware id of this machine, which the UMP server binds a licence to (licence key
 * {@code uberApps.hwId}): a digest of the hardware addresses of its network interfaces, or of its
 * host name when it has none.
 */
public class HardwareIdProvider {

    /**
     * @return 32 hexadecimal digits; the same on the same machine
     */
    public static String getHardwareId() {
        List<String> addresses = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                byte[] mac = ni.getHardwareAddress();
                if (!ni.isLoopback() && !ni.isVirtual() && mac != null && mac.length > 0) {
                    addresses.add(hex(mac));
                }
            }
        } catch (SocketException e) {
            addresses.clear();
        }
        if (addresses.isEmpty()) {
            try {
                addresses.add(InetAddress.getLocalHost().getHostName());
            } catch (UnknownHostException e) {
                addresses.add("localhost");
            }
        }
        Collections.sort(addresses);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.join(",", addresses).getBytes(StandardCharsets.UTF_8));
            return hex(digest).substring(0, 32);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
