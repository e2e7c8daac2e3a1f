package com.htc.vr.sdk.overlay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pass-through overlay properties of the config ("passthrough_overlay_property"), a JSON
 * object that is handed to the native runtime.
 */
public class VRPassThroughParameter {

    private final JSONObject mProperties;

    /**
     * @throws JSONException if the text is not a JSON object
     */
    public VRPassThroughParameter(String json) throws JSONException {
        mProperties = new JSONObject(json);
    }

    @Override
    public String toString() {
        return "VRPassThroughParameter" + mProperties;
    }
}
