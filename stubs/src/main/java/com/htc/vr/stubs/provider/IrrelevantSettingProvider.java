// Stand-in for the per-app settings provider of authority com.htc.vr.irrelevantsetting (another
// app): the table sw_ipd holding the software IPD of each app component.
package com.htc.vr.stubs.provider;

import com.htc.vr.core.VRIrrelevantSetting;

import java.util.Map;

public class IrrelevantSettingProvider extends TableProvider {
    public static final String AUTHORITY = VRIrrelevantSetting.AUTHORITY;

    public IrrelevantSettingProvider() {
        super(Map.of("sw_ipd", "component TEXT, pkg_name TEXT, enable TEXT, value TEXT"));
    }
}
