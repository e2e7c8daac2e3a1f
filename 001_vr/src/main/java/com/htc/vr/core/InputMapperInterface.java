package com.htc.vr.core;

/**
 * The type that both input mappers, the plug-in backed InputMapper and NopInputMapper, go by.
 */
public interface InputMapperInterface {
}
