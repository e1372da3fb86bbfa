// Stand-in for the outside library's MediaModuleGlobalConfig: a global switch telling whether the
// XE effect engine is present. Off unless a host turns it on.
package com.core.glcore.config;

public class MediaModuleGlobalConfig {
    private static volatile boolean xe = false;

    public static boolean hasXE() {
        return xe;
    }

    public static void setHasXE(boolean has) {
        xe = has;
    }
}
