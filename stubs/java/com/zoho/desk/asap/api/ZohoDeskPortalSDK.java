// Stand-in for the Zoho Desk ASAP SDK's entry point (SDK not served): portal set-up and JWT sign-in against DeskStore.
package com.zoho.desk.asap.api;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ZohoDeskPortalSDK {
    public enum DataCenter { US, EU, IN, AU, CN, JP }

    private static ZohoDeskPortalSDK instance;
    private volatile String appId;

    private ZohoDeskPortalSDK() {}

    public static synchronized ZohoDeskPortalSDK getInstance(Context context) {
        if (instance == null) instance = new ZohoDeskPortalSDK();
        return instance;
    }

    /**
     * Only appId is kept here, and orgId and dataCenter are ignored. The real SDK uses those two
     * to reach the organisation's portal in that region.
     */
    public void initDesk(long orgId, String appId, DataCenter dataCenter) {
        this.appId = appId;
    }

    public boolean isUserSignedIn() {
        return appId != null && DeskStore.signedInEmail() != null;
    }

    /** Accepts a JWT signed (HS256) with the portal's secret, unexpired, with an email claim. */
    public void loginWithJWTToken(String jwt, ZDPortalCallback.SetUserCallback callback) {
        // Here the token is checked on the device against the secret held in DeskStore. The real
        // SDK sends the token to the portal server, which verifies it.
        try {
            if (appId == null) throw new ZDPortalException(102, "SDK not initialised");
            String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
            if (parts.length != 3) throw new ZDPortalException(401, "Malformed JWT");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(DeskStore.JWT_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sig = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
            int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
            if (!MessageDigest.isEqual(sig, Base64.decode(parts[2], flags))) throw new ZDPortalException(401, "Bad JWT signature");
            JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], flags), StandardCharsets.UTF_8));
            if (claims.optLong("exp") * 1000 < System.currentTimeMillis()) throw new ZDPortalException(401, "JWT expired");
            String email = claims.optString("email");
            if (!email.contains("@")) throw new ZDPortalException(401, "JWT has no email");
            DeskStore.signIn(email);
            DeskStore.post(callback::onUserSetSuccess);
        } catch (ZDPortalException e) {
            DeskStore.post(() -> callback.onException(e));
        } catch (Exception e) {
            DeskStore.post(() -> callback.onException(new ZDPortalException(401, "Invalid JWT: " + e.getMessage())));
        }
    }
}
