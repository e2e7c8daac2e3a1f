// Stand-in for the VR compositor (IVRCompositor), a renderer outside the project: keeps the output
// surface of each token and the layers registered with it, and gives each layer a surface of the
// registered size to draw into (the real compositor then composes the layers onto the display).
package com.htc.vr.core.server;

import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Surface;
import com.htc.vr.core.IVRCompositor;
import com.htc.vr.core.IVRCompositorLayer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Compositor extends IVRCompositor.Stub {
    public final Map<IBinder, Surface> outputs = new HashMap<>();
    /** The layers' surfaces, of the registered size, and the config each was registered with. */
    public final Map<IVRCompositorLayer, ImageReader> layers = new LinkedHashMap<>();
    public final Map<IVRCompositorLayer, Bundle> configs = new HashMap<>();

    @Override
    public synchronized void registerOutputSurface(IBinder token, Surface surface, int width, int height) {
        outputs.put(token, surface);
    }

    @Override
    public synchronized void unregisterOutputSurface(IBinder token) {
        outputs.remove(token);
    }

    @Override
    public synchronized void registerLayer(IVRCompositorLayer layer, int width, int height, int order,
            Bundle config) throws RemoteException {
        ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        layers.put(layer, reader);
        configs.put(layer, config);
        layer.surfaceCreated(reader.getSurface());
    }

    @Override
    public synchronized void unregisterLayer(IVRCompositorLayer layer) throws RemoteException {
        ImageReader reader = layers.remove(layer);
        configs.remove(layer);
        if (reader == null) return;
        layer.surfaceDestroyed();
        reader.close();
    }
}
