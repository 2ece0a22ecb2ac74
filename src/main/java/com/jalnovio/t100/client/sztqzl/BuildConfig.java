package com.jalnovio.t100.client.sztqzl;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
