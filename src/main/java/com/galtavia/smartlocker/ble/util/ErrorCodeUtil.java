/*
 * Translates response codes such as "4.04" into display messages through a lookup table, and tells
 * whether a message is the wrong-password or the invalid-key one.
 */
package com.galtavia.smartlocker.ble.util;

import android.support.v4.util.ArrayMap;

/**
 * 响应码
 */

public class ErrorCodeUtil {

    /**
     * Filled once in the static block from errorMsgs and only read afterwards, keyed by the code
     * string.
     */
    private static final ArrayMap<String,String> errorMap = new ArrayMap<>();

    //密码错误
    private static final String INVALID_ACCESS = "密码错误";
    //钥匙已失效
    private static final String INVALID_KEY = "钥匙已失效";
    //钥匙ID无效
    private static final String INVALID_KEY_ID = "钥匙ID无效";

    /**
     * Each row is {code, message}; if a code appeared twice, the later row would win in the map.
     */
    private static final String[][] errorMsgs = new String[][]{
            {"2.01","OK"},
            {"2.02","删除成功"},
            {"2.03","有效"},
            {"2.04","设置成功，用于设置请求的返回"},
            {"2.05","查询成功，用于查询请求的返回"},

            {"3.00","程序执行异常"},
            {"3.01","密码错误"},

            {"4.00","不支持该功能码，无效请求"},
            {"4.01","没有权限，未认证"},
            {"4.03","禁止访问"},
            {"4.04","没有这个钥匙ID"},
            {"4.05","不允许的请求类型"},
            {"4.06","无效设备"},
            {"4.09","设备冲突"},
            {"4.12","参数错误"},
            {"4.13","无此功能"},
            {"4.14","钥匙已添加"},

            {"5.00","服务器内部错误"},
            {"5.01","未实现"},
            {"5.02","无效网关"},
            {"5.03","服务器不可用"},
            {"5.04","网关超时"},
            {"5.05","不支持的代理"},

            {"6.01","验证失败"},
            {"6.02","该功能已关闭"},
            {"6.03","空间已满"},
            {"6.04","钥匙已失效"},
            {"6.05","蓝牙响应超时"},
            {"6.06","两次指纹输入不匹配"},

            {"7.00","指纹钥匙没有获取到"},
            {"7.01","蓝牙数据校验失败"},
            {"7.02","EEPROM写入错误"},
            {"7.03","EEPROM读取错误"},
            {"7.04","钥匙ID无效"},
            {"7.05","WIFI连接失败"},
            {"7.06","手机MAC未绑定"},
            {"7.07","指纹录制过程中失败"},
            {"7.08","指纹录制过程中被中止"},
            {"7.09","添加钥匙失败"},
    };

    static{
        for(String[] errorArr : errorMsgs){
            errorMap.put(errorArr[0],errorArr[1]);
        }
    }

    public static String resolveCode(String code){
        // Unknown codes, including null, fall back to this fixed message.
        String msg = "录制异常";

        if(errorMap.containsKey(code)){
            msg = errorMap.get(code);
        }
        return msg;
    }

    public static boolean isValidAccess(String errorMsg){
        // Compares message text, not codes, so it expects resolveCode output; it is true only for
        // the message of code 3.01.
        return INVALID_ACCESS.equals(errorMsg);
    }

    public static boolean isValidKey(String errorMsg){
        // True for the messages of codes 6.04 and 7.04; changing those rows' text without changing
        // these constants would stop the checks from matching.
        return INVALID_KEY.equals(errorMsg) || INVALID_KEY_ID.equals(errorMsg);
    }
}
