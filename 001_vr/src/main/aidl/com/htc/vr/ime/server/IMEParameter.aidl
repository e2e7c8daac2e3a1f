package com.htc.vr.ime.server;

parcelable IMEParameter;
