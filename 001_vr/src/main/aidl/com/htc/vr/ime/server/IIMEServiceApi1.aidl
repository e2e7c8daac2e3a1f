package com.htc.vr.ime.server;

import com.htc.vr.ime.server.IIMESCallbackApi1;
import com.htc.vr.ime.server.IMEParameter;

interface IIMEServiceApi1 {
    void addCallback(IIMESCallbackApi1 callback);
    void delCallback(IIMESCallbackApi1 callback);
    void hideKeyboard();
    int getState();
    int showKeyboard(in IMEParameter parameter);
    int setPosition(in double[] pos, boolean isFixed);
    double[] getPosition();
    int setRotation(in double[] rot);
    double[] getRotation();
    int setBackShadow(int percent);
    int getBackShadow();
    int setKeyboardSize(int width, int height);
    int[] getKeyboardSize();
}
