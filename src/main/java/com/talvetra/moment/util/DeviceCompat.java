/*
 * Device-model lists and type constants; isOnePlus tests Build.MODEL against onePlusModels.
 */
package com.talvetra.moment.util;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

public class DeviceCompat {
    private static String[] emptyListA = new String[]{};

    private static String[] emptyListB = new String[]{};

    private static String[] vivoModels = new String[]{"vivo Y37A"};

    private static String[] emptyListC = new String[]{};
    private static String[] onePlusModels = new String[]{"ONEPLUS A6010"};

    public static int typeA = 0;
    public static int typeB = 1;
    public static int typeC = 2;
    public static int typeD = 3;
    public static int typeE = 4;

    public static boolean isOnePlus() {
        List<String> models = Arrays.asList(onePlusModels);
        // Matches against the list's string form, so a Build.MODEL that is only a substring of an
        // entry, or of the brackets and separators, also returns true.
        if (models.toString().contains(Build.MODEL))
            return true;
        return false;
    }


}
