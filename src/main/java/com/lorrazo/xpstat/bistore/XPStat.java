/*
 * Exposes app id and secret setters that forward to the inherited sign key and pass setters.
 */
package com.lorrazo.xpstat.bistore;

public class XPStat extends com.lorrazo.xpstat.XPStat {

    public static void setAppId(String appId) {
        setSignKey(appId);
    }

    public static void setAppSecrect(String appSecret) {
        setSignPass(appSecret);
    }

}
