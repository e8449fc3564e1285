// Stand-in for the channel SDK's account callback (a sign-in service, not rebuilt here).
package com.vivo.unionsdk.open;

public interface VivoAccountCallback {
    void onVivoAccountLogin(String authcode, String vivoUsername, String vivoOpenid);

    void onVivoAccountLogout(int code);

    void onVivoAccountLoginCancel();
}
