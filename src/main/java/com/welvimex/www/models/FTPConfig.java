/*
 * Loads the SDK settings lazily as a process-wide singleton. The first getInstance call reads the
 * "ftp" object from the bundled JSON asset into an FTP holder, and later calls return that same
 * instance whatever context they pass. A missing or malformed file is logged and leaves both
 * values as empty strings instead of throwing.
 */
package com.welvimex.www.models;

import android.content.Context;

import com.ftcomm.www.http.FtHttpUtil;
import com.welvimex.www.utils.LogUtil;

import org.json.JSONObject;

import java.io.InputStream;

/**
 * The SDK's settings, read once from assets/welvimex_config.json: the payment server's address
 * and the game's Google Play public key (base64), which the game puts there itself.
 */
public class FTPConfig {
    private static FTPConfig instance;
    private final FTP ftp = new FTP();

    private FTPConfig(Context context) {
        try (InputStream in = context.getAssets().open("welvimex_config.json")) {
            JSONObject json = new JSONObject(new String(FtHttpUtil.readAll(in), "UTF-8")).getJSONObject("ftp");
            // optString returns "" for an absent key, so a file missing either key also leaves
            // that value empty.
            ftp.serverUrl = json.optString("server_url");
            ftp.googlePublicKey = json.optString("google_public_key");
        } catch (Exception e) {
            LogUtil.e("<FTPConfig> welvimex_config.json not read: " + e);
        }
    }

    /**
     * Synchronized so that two threads racing on first use cannot both read the asset and create
     * two instances; only the first caller's context is ever used.
     */
    public static synchronized FTPConfig getInstance(Context context) {
        if (instance == null) {
            instance = new FTPConfig(context);
        }
        return instance;
    }

    public FTP getFTP() {
        return ftp;
    }

    public static class FTP {
        private String serverUrl = "";
        private String googlePublicKey = "";

        public String getServerUrl() {
            return serverUrl;
        }

        public void setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
        }

        public String getGooglePublicKey() {
            return googlePublicKey;
        }

        public void setGooglePublicKey(String googlePublicKey) {
            this.googlePublicKey = googlePublicKey;
        }
    }
}
