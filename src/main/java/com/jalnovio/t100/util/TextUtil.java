/*
 * Static checks that return true when a string is unfit as a username, password, email or mobile
 * number. The first three checks reject null, empty, space or tab text before matching a full
 * regular expression.
 */
package com.jalnovio.t100.util;

/**
 * <p>
 * 用户正则规则：
 * 1、以字母开头，
 * 2、允许6-32字节，
 * 3、允许字母、数字、下划线和减号
 * </p>
 * <p>
 * 密码正则规则：
 * 1、6-32字节，
 * 2、支持任意字符
 * </p>
 */
public class TextUtil {

    /**
     * One leading letter plus 5 to 31 more characters gives 6 to 32 in total.
     */
    public static final String MATCH_REGX_USERNAME = "^[a-zA-Z][0-9a-zA-Z\\-_]{5,31}$";

    public static final String MATCH_REGX_PASSWORD = "^.{6,32}$";

    public static final String MATCH_REGX_MOBILE_NUMBER = "^1[0-9]{10}$";

    public static final String MATCH_REGX_EMAIL = ".+@.+\\..+";

    public static boolean isInvalidBaseText(String str) {
        return str == null || str.length() == 0 || str.isEmpty() || str.contains(" ") || str.contains("\t");
    }

    public static boolean isInvalidUsername(String username) {
        return (isInvalidBaseText(username) || !username.matches(MATCH_REGX_USERNAME));
    }

    public static boolean isInvalidPassword(String password) {
        // The pattern accepts any character, but the base check still rejects spaces and tabs.
        return (isInvalidBaseText(password) || !password.matches(MATCH_REGX_PASSWORD));
    }

    public static boolean isInvalidEmail(String email) {
        return (isInvalidBaseText(email) || !email.matches(MATCH_REGX_EMAIL));
    }

    public static boolean isInvalidMobileNumber(String num) {
        return (!num.matches(MATCH_REGX_MOBILE_NUMBER));
    }
}
