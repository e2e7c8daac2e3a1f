package com.htc.vr.ime.manager;

interface IIMEManagerAgent {
    IBinder getApi(String name, int version);
    IBinder getCurrentIMEAgent();
}
