// Stand-in for the system VR service's camera manager and its pass-through camera
// (com.htc.vr.core.server), a server and a device outside the project: keeps the clients'
// listeners and tells each of its camera, serves the camera's info in the old and the new form,
// keeps the image surface each client token registers and draws every frame into those surfaces.
package com.htc.vr.core.server;

import android.graphics.Canvas;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Surface;
import com.htc.vr.VRCameraInfo;
import com.htc.vr.core.DeprecatedCameraInfo;
import com.htc.vr.core.IVRCamera;
import com.htc.vr.core.IVRCameraListener;
import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.ext.VRCameraInfoExtKt;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraService extends IVRCameraManager.Stub {
    public Camera camera = new Camera();
    public final List<IVRCameraListener> listeners = new ArrayList<>();

    @Override
    public synchronized void registerCameraListener(IVRCameraListener listener) throws RemoteException {
        listeners.add(listener);
        listener.onCameraAvailable(camera);
    }

    @Override
    public synchronized void unregisterCameraListener(IVRCameraListener listener) {
        listeners.remove(listener);
    }

    public static class Camera extends IVRCamera.Stub {
        /** The camera's image: a side-by-side stereo pair of 640x480 YUV 4:2:0 images. */
        public final VRCameraInfo info = new VRCameraInfo(VRCameraInfo.ImageFormat.ImageFormat_YUV_420,
                640, 480, 640 * 480 * 3 / 2, new ArrayList<>(List.of(
                        new VRCameraInfo.LensInfo(VRCameraInfo.getTextureRectLeftHalf(), null),
                        new VRCameraInfo.LensInfo(VRCameraInfo.getTextureRectRightHalf(), null))));
        public int imgType = 1;
        public float[] intrinsic = {320f, 320f, 320f, 240f, 0f};
        /** The image surfaces by client token. */
        public final Map<IBinder, Surface> surfaces = new HashMap<>();

        @Override
        public Bundle getVRCameraInfo(IBinder token) {
            return new DeprecatedCameraInfo(imgType, info.getImgFormat().getValue(), info.getImgWidth(),
                    info.getImgHeight(), info.getImgSize()).toBundle();
        }

        @Override
        public Bundle getVRCameraInfo2(IBinder token) {
            return VRCameraInfoExtKt.toBundle(info);
        }

        @Override
        public float[] getStereoCameraIntrinsic(IBinder token) {
            return intrinsic;
        }

        @Override
        public synchronized void registerImageUpdateSurface(IBinder token, Surface surface) throws RemoteException {
            surfaces.put(token, surface);
        }

        @Override
        public synchronized void unregisterImageUpdateSurface(IBinder token) {
            surfaces.remove(token);
        }

        /** Draws the next frame into every registered surface, as the device delivers one. */
        public synchronized void deliverFrame() {
            for (Surface surface : surfaces.values()) {
                Canvas canvas = surface.lockCanvas(null);
                surface.unlockCanvasAndPost(canvas);
            }
        }
    }
}
