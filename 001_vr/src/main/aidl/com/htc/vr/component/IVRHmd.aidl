package com.htc.vr.component;

interface IVRHmd {
}
