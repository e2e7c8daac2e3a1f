// Stand-in for the system VR service's asset manager (com.htc.vr.core.server), a server outside
// the project: serves the files it holds by asset path, as file descriptors.
package com.htc.vr.core.server;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;
import com.htc.vr.core.IVRAssetManager;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.TreeMap;

public class AssetService extends IVRAssetManager.Stub {
    /** The assets by path. */
    public final Map<String, File> files = new TreeMap<>();

    @Override
    public synchronized String[] list(String path) {
        String prefix = path.isEmpty() ? "" : path + "/";
        return files.keySet().stream().filter(name -> name.startsWith(prefix))
                .map(name -> name.substring(prefix.length()).split("/")[0]).distinct().toArray(String[]::new);
    }

    @Override
    public synchronized AssetFileDescriptor open(String fileName) {
        File file = files.get(fileName);
        if (file == null) return null;
        try {
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                    0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (FileNotFoundException ex) {
            return null;
        }
    }
}
