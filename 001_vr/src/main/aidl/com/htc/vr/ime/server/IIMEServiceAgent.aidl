package com.htc.vr.ime.server;

interface IIMEServiceAgent {
    IBinder getApi(String name, int version);
}
