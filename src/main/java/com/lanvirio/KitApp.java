/*
 * Application subclass that exposes its own instance through a static accessor once onCreate has
 * run. It stores the activity class that other code launches as the game, and routes exit through
 * the vivo SDK's exit prompt.
 */
package com.lanvirio;

import android.app.Activity;
import android.app.Application;
import android.os.Process;

import com.vivo.unionsdk.open.VivoExitCallback;
import com.vivo.unionsdk.open.VivoUnionSDK;

public class KitApp extends Application {
    private static final String TAG = "KitApp";

    private static KitApp app;
    private Class startGameActivityClass;

    public static KitApp getAppInst() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public void setStartGameActivity(Class c) {
        startGameActivityClass = c;
    }

    public Class getStartGameActivityClass() {
        return startGameActivityClass;
    }

    /**
     * Confirming the SDK prompt kills this process at once; cancelling does nothing, so the game
     * keeps running.
     */
    public void exitGame(Activity activity) {
        VivoUnionSDK.exit(activity, new VivoExitCallback() {
            /**
             * 点击退出游戏
             * 游戏退出操作
             */
            @Override
            public void onExitConfirm(){
                Process.killProcess(Process.myPid());
            }

            /**
             * 取消退出游戏
             */
            @Override
            public void onExitCancel(){
            }
        });

    }

}
