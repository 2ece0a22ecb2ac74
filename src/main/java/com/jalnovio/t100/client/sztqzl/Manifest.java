/*
 * Holds a permission name string as a constant for use from code.
 */
package com.jalnovio.t100.client.sztqzl;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String BAIDU_LOCATION_SERVICE=       "android.permission.BAIDU_LOCATION_SERVICE";
    }
}
