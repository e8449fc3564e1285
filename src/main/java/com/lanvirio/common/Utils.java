/*
 * Keeps the Application given to init in a static field; getApp returns null before init.
 * json2Object hands parsing to fastjson.
 */
package com.lanvirio.common;

import android.app.Application;

import com.alibaba.fastjson.JSON;

public class Utils {
    private static Application app;

    public static void init(Application application) {
        app = application;
    }

    public static Application getApp() {
        return app;
    }

    public static Object json2Object(String json, Class clazz) {
        return JSON.parseObject(json, clazz);
    }
}
