/*
 * Helpers that turn Wi-Fi data into plain values. They convert a six-byte MAC address into a long
 * and a hotspot type into a fixed integer code. They also classify the connected network, or a
 * given configuration, as an AccessPointSecurity value. The context-based lookup finds the
 * configured network whose id matches the connection and hands it to the configuration-based
 * check, so both overloads share one rule.
 */
package com.solvanor.android.access.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.solvanor.AccessSession;
import com.solvanor.android.access.logging.Log;
import com.solvanor.android.access.service.SwTypes;

import java.util.List;

public class NetworkInfoUtil {
    protected static final Log log = Log.getInstance(NetworkInfoUtil.class.getSimpleName());

    /**
     * Converts a byte array containing 6 bytes into a mac address long.
     * 
     * @param mac
     *            The byte array containing 6 bytes to form the long value from.
     * @return The 48 bit value of the mac address. The remaining 2 bytes represents the 0 bytes.
     */
    public static long macByteArrayToLong(byte mac[]) {
        // Any length other than six is rejected, so the result always fits in the low 48 bits.
        if (6 != mac.length) {
            throw new IllegalArgumentException("mac address wrong len");
        }
        long ret = 0;
        for (int i = 0; i < mac.length; ++i) {
            ret <<= 8;
            // Masking with 0xff stops sign extension, since without it a byte such as 0xFE would
            // widen to a negative int and set every higher bit. For bytes 00 1A 2B 3C 4D 5E the
            // loop yields 0x001A2B3C4D5E.
            ret |= mac[i] & 0xff;
        }
        return ret;
    }

    static public int hotspotTypeToInt(AccessSession.HOTSPOTTYPE type) {
        // Null, UNKNOWN and any unlisted constant all give 0, so 0 does not tell these cases
        // apart. The other codes run from 1 for OPEN to 6 for SUPPORTED.
        int ret = 0;
        if (type == null) {
            ret = 0;
        }
        else {
            switch (type) {
                case UNKNOWN:
                    ret = 0;
                    break;
                case OPEN:
                    ret = 1;
                    break;
                case WISPR:
                    ret = 2;
                    break;
                case FORM:
                    ret = 3;
                    break;
                case FIRSTPAGEREDIRECT:
                    ret = 4;
                    break;
                case NONE:
                    ret = 5;
                    break;
                case SUPPORTED:
                    ret = 6;
                    break;
                default:
                    ret = 0;
                    break;
            }
        }
        return ret;
    }

    public static SwTypes.AccessPointSecurity getSecurity(Context context, WifiInfo wifiInfo) {
        // Stays null when there is no connection info, no WifiManager, no configured network list,
        // a network id of -1, or no configured network with that id. Callers must therefore treat
        // null differently from NONE.
        SwTypes.AccessPointSecurity ret = null;
        if (wifiInfo != null) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                List<WifiConfiguration> configurations = wm.getConfiguredNetworks();
                if (configurations != null) {
                    int conn_id = wifiInfo.getNetworkId();
                    if (-1 != conn_id) {
                        for (WifiConfiguration wifi_configuration : configurations) {
                            if (conn_id == wifi_configuration.networkId) {
                                ret = getSecurity(wifi_configuration);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Gets the access point security of the AP passed in
     * 
     * @param conf The WifiConfiguration object from which the SwTypes.AccessPointSecurity is to be determined
     * @return SwTypes.AccessPointSecurity value
     */
    public static SwTypes.AccessPointSecurity getSecurity(WifiConfiguration conf) {
        SwTypes.AccessPointSecurity ret;
        // Checks run from EAP through PSK to WEP, so a configuration allowing both WPA_EAP and
        // WPA_PSK is reported as EAP. WEP is chosen only when the first WEP key slot is non-null.
        if (conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)
                || conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
            ret = SwTypes.AccessPointSecurity.EAP;
        } else if (conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            ret = SwTypes.AccessPointSecurity.PSK;
        } else if (conf.wepKeys != null && conf.wepKeys.length > 0 && conf.wepKeys[0] != null) {
            ret = SwTypes.AccessPointSecurity.WEP;
        } else {
            ret = SwTypes.AccessPointSecurity.NONE;
        }
        return ret;
    }
}
