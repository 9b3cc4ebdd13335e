/*
 * Tells whether text parses with fastjson to a JSON object or array. Scalars such as 5 or "x" give
 * false, and so does any text whose parsing throws.
 */
package com.eg.ftbl.common.component.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * <B>说明：</B><BR>
 *     JSON工具类
 *
 * */
public class JsonUtil {

    /**
     * 是否为JSON对象或数组
     * */
    public static boolean isJSONValid(String text) {
        try {
            Object json = JSON.parse(text);
            // Top-level scalar values parse without error but fail this check.
            return json instanceof JSONObject || json instanceof JSONArray;
        } catch (Exception e) {
            return false;
        }
    }
}
