// Stand-in for ShuMei's SDK (see README, "Stand-ins").
package com.ishumei.smantifraud;

import android.app.Application;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for ShuMei's device-fingerprint service (no registry serves it). create() keeps the
 * option and the device's Android ID; getDeviceId() answers an id digested on the device from
 * both, or "" before create().
 */
public class SmAntiFraud {
    public static class SmOption {
        public String organization = "";
        public String appId = "";
        public String channel = "";
        public String publicKey = "";

        public void setOrganization(String organization) {
            this.organization = organization;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public void setPublicKey(String publicKey) {
            this.publicKey = publicKey;
        }
    }

    public interface IDeviceIdCallback {
        void onResult(String deviceId);
    }

    public static SmOption option;
    private static String androidId;
    public static int createCount;

    public static void create(Application application, SmOption smOption) {
        option = smOption;
        androidId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        createCount++;
    }

    public static void getDeviceId(IDeviceIdCallback callback) {
        if (option == null) {
            callback.onResult("");
            return;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (option.organization + "|" + option.appId + "|" + option.channel + "|" + androidId)
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder("Sm");
            for (int i = 0; i < 16; i++) {
                id.append(String.format("%02x", digest[i]));
            }
            callback.onResult(id.toString());
        } catch (NoSuchAlgorithmException e) {
            callback.onResult("");
        }
    }
}
