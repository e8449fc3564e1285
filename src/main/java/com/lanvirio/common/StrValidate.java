/*
 * Regex checks for names and ID numbers; null or empty input fails, and a lowercase x never
 * matches.
 */
package com.lanvirio.common;

public class StrValidate {
    // 姓名只能由汉字组成
    public static boolean isChinese(String s) {
        return s != null && s.matches("[\\u4e00-\\u9fa5]+");
    }

    // 18位身份证号：17位数字，最后一位为数字或X
    public static boolean isIDNumber(String s) {
        return s != null && s.matches("\\d{17}[\\dX]");
    }
}
