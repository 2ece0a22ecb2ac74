/*
 * Holds a user's name and last login time, which are set at construction, plus mobile and email
 * fields that are set separately.
 */
package com.jalnovio.t100.remote;

public class User {
    public String mUsername;
    public String mLastLoginTime;
    public String mMobile;
    public String mEmail;

    public User(String username, String login_time) {
        mUsername = username;
        mLastLoginTime = login_time;
    }
}
