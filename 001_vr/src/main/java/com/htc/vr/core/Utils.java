package com.htc.vr.core;

public class Utils {
    /**
     * @return 1 when bit {@code bit} of {@code mask} is set, else 0.
     */
    public static int getValueInt(int mask, int bit) {
        return (mask >>> bit) & 1;
    }

    public static boolean getValueBoolean(int mask, int bit) {
        return getValueInt(mask, bit) == 1;
    }

    /**
     * The 32 bits of {@code mask}, bit 0 first, a space opening each group of four, in the layout of
     * the index title that DeviceInformation prints above it.
     */
    public static String getBitmaskString(int mask) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            if (i % 4 == 0) {
                sb.append(' ');
            }
            sb.append(getValueInt(mask, i));
        }
        return sb.toString();
    }
}
