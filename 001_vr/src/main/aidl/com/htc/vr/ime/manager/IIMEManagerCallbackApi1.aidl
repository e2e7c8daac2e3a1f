package com.htc.vr.ime.manager;

import com.htc.vr.ime.manager.IMEServiceItem;

interface IIMEManagerCallbackApi1 {
    void onConnectedIME(in IMEServiceItem item);
    void onDisconnectedIME(in IMEServiceItem item);
    void onSwitchIME(in IMEServiceItem item);
    void onAddedIME(in IMEServiceItem[] items);
    void onReplacedIME(in IMEServiceItem[] oldItems, in IMEServiceItem[] newItems);
    void onRemovedIME(in IMEServiceItem[] items);
    void onError(int errorcode, String error);
}
