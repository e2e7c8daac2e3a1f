package com.htc.vr.sdk.overlay;

import android.os.Bundle;

interface IVROverlayCameraApi {
    void setParameter(in Bundle bundle);
    void show();
    void hide();
}
