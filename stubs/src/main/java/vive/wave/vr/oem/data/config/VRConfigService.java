/*
 * Stand-in for the OEM config service, an app outside this project (component
 * vive.wave.vr.oem/.data.config.VRConfigService, also found by the action
 * com.htc.vr.intent.action.OEMVRConfigService): a key/value store of config strings, with the
 * virtual wall's images and sizes that the store is given.
 */
package vive.wave.vr.oem.data.config;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import vive.wave.vr.oem.lib.IVRConfigService;

public class VRConfigService extends IVRConfigService.Stub {
    private final Map<String, String> mValues = new HashMap<>();
    public Bitmap virtualWallTileImage;
    public Bitmap virtualWallCameraImage;
    public float virtualWallScaledTile;
    public float virtualWallScaledCamera;
    public float virtualWallExtendHeight;

    @Override
    public synchronized String getConfigValue(String key) {
        return mValues.get(key);
    }

    @Override
    public synchronized void setConfigValue(String key, String value) {
        mValues.put(key, value);
    }

    @Override
    public Bitmap getVirtualWallTileImage() {
        return virtualWallTileImage;
    }

    @Override
    public Bitmap getVirtualWallCameraImage() {
        return virtualWallCameraImage;
    }

    @Override
    public float getVirtualWallScaledTile() {
        return virtualWallScaledTile;
    }

    @Override
    public float getVirtualWallScaledCamera() {
        return virtualWallScaledCamera;
    }

    @Override
    public float getVirtualWallExtendHeight() {
        return virtualWallExtendHeight;
    }
}
