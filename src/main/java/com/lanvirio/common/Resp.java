/*
 * Holds a parsed reply: an integer code and a fastjson object payload.
 */
package com.lanvirio.common;

import com.alibaba.fastjson.JSONObject;

// 接口返回数据
public class Resp {
    public int code;
    public JSONObject data;
}
