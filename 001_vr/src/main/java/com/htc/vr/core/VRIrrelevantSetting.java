/*
 * Constants for reaching the content provider at authority com.htc.vr.irrelevantsetting: its base
 * URI, the URI and column names of its software IPD table, and the bounds of the software IPD
 * value.
 */
package com.htc.vr.core;

import android.net.Uri;

public class VRIrrelevantSetting {

        /**
         * The authority for the irrelevant setting provider
         */
        public static final String AUTHORITY = "com.htc.vr.irrelevantsetting";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY);

    public static final class SoftwareIPD{

        public static final Uri URI =
            Uri.parse("content://" + AUTHORITY + "/sw_ipd");

        public static final String PKGNAME = "pkg_name";
        public static final String COMPONENT = "component";
        public static final String VALUE = "value";
        public static final String ENABLE = "enable";
    }

    /**
     * Lower and upper limits for the software IPD value; nothing here clamps a value to them.
     */
    public static final class SoftwareIPDRange{

        public static final float MIN_IPD = 0.050f;
        public static final float MAX_IPD = 0.080f;
    }

}
