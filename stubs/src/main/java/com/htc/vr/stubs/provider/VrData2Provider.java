// Stand-in for the VR system settings provider of authority vr_data2 (another app): the tables
// Role, Arena and Auth, each holding name/value rows.
package com.htc.vr.stubs.provider;

import java.util.Map;

public class VrData2Provider extends TableProvider {
    public static final String AUTHORITY = "vr_data2";

    public VrData2Provider() {
        super(Map.of("Role", "name TEXT, value TEXT",
                "Arena", "name TEXT, value TEXT",
                "Auth", "name TEXT, value TEXT"));
    }
}
