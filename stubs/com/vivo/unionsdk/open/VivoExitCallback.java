// Stand-in for the channel SDK's exit callback (a sign-in service, not rebuilt here).
package com.vivo.unionsdk.open;

public interface VivoExitCallback {
    void onExitConfirm();

    void onExitCancel();
}
