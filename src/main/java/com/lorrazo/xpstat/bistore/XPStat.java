package com.lorrazo.xpstat.bistore;

public class XPStat extends com.lorrazo.xpstat.XPStat {

    public static void setAppId(String public_key) {
        // The app id is used as the inherited sign key.
        setSignKey(public_key);
    }

    public static void setAppSecrect(String private_key) {
        // The app secret is used as the sign pass.
        setSignPass(private_key);
    }

}
