/*
 * Builds the table that routes each input id reported by the runtime device to the id an app asked
 * for. setup clones the request and runs two passes over it. processMappingTrigger first pairs a
 * lone device trigger with a lone requested trigger of the other kind, then processBC maps every
 * remaining request to its own id. Both passes write into one shared 32-slot srcKeyTable, indexed
 * by source id, where 0 means unmapped; parser then inverts it and keys each request by the source
 * id that feeds it. The compare and exchange helpers share that contract: they take the unmapped
 * requests, claim free slots and return what is left.
 */
package com.htc.vr.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("all")
class DefaultMapping{
    static final String TAG = "InputDevMapping";
    static final String FMT_MAPPING = "(src, dst) ==> (%2d, %2d)";

    /**
     * Capability bit flags; an attribute's capability is an OR of these, e.g. 0x3 is a button that
     * also reports touch.
     */
    class InputType {
        public static final int Button = 0x1;
        public static final int Touch = 0x2;
        public static final int Analog = 0x4;
        public static final int Analog_2D = 0x8;
    }

    public HashMap<Integer, InputAttribute> setup(final DeviceInformation devCap, final InputAttribute request[]) {
        // Cloned so the passes can shrink their working set while parser still sees every original
        // request.
        InputAttribute collect[] = request.clone();

        {
            Log.i(TAG, "InputDevice devCap:" + devCap);
            Log.i(TAG, "request count: " + request.length);
        }

        /* srcKeyTable is map from (id provided by runtime) to (id defined by request). */
        final int srcKeyTable[] = new int [32];
        // With no requests the table stays all zero and parser returns an empty map.
        if (collect.length == 0) {
            Log.i(TAG, "app dose not request input devcie");
            return parser(request, srcKeyTable);
        }

        // Trigger pairing runs first so its cross-mapping is in the table before processBC fills
        // the remaining slots with identity entries.
        collect = processMappingTrigger(devCap, collect, srcKeyTable);
        if (collect.length == 0) {
            return parser(request, srcKeyTable);
        }

        // processBC places every remaining request and returns an empty array.
        collect = processBC(collect, srcKeyTable);
        if (collect.length == 0) {
            return parser(request, srcKeyTable);
        }

        warning("Unmapped InputDevice table", collect);
        return parser(request, srcKeyTable);
    }

    /**
     * Inverts the source-to-request table into request-to-source and keys each request by its
     * source id. Index 0 is skipped because 0 marks an empty slot, and if two sources name the
     * same request the higher source id wins. Example: srcKeyTable[9] = 17 gives dstKeyTable[17] =
     * 9, so the request with id 17 is stored under key 9. Request ids and table values must be
     * below 32 or the array lookup throws.
     */
    static HashMap<Integer, InputAttribute> parser (final InputAttribute _request[], final int _srcKeyTable[]) {
        {
            dump("srcKeyTable", _srcKeyTable);
        }
        final int _dstKeyTable[] = new int[_srcKeyTable.length];
        for(int src = 1; src < _dstKeyTable.length; src++) {
            int dst = _srcKeyTable[src];
            if ( dst == 0 )
                continue;

            _dstKeyTable[dst] = src;
        }
        {
            dump("dstKeyTable", _dstKeyTable);
        }

        final HashMap<Integer, InputAttribute> result = new HashMap<Integer, InputAttribute>();
        StringBuilder str = null;
        for (final InputAttribute element : _request) {
            // Unmapped requests land under key 0, so when several exist only the last one stays in
            // the map, though all their ids appear in the warning.
            result.put(_dstKeyTable[element.getId()], element);
            if ( _dstKeyTable[element.getId()] == 0 ) {
                final int id = element.getId();
                if (str == null) {
                    str = new StringBuilder();
                    str.append(id);
                } else {
                    str.append(" " + id);
                }
                str.append(" ");
            }
        }
        if ( str != null ) {
            Log.i(TAG, "Warning: " + str + " is not found");
        }

        dump(result);
        return result;
    }

    /**
     * Maps each request to the same-numbered source when the device reports a nonzero capability
     * for that id, and returns the requests that had no such source. Unlike the slot-scanning
     * passes, it writes the slot without checking whether it is already taken.
     */
    static InputAttribute[] compareInputId(final DeviceInformation devCap, final InputAttribute[] in, final int[] table) {
        dump("++++++++++++++++++++++ compareInputId", in);

        final ArrayList<InputAttribute> out = new ArrayList<InputAttribute>();
        for(final InputAttribute e : in) {
            final int destination = e.getId();
            if ( devCap.getCapability(destination) != 0) {
                dump(destination, destination);
                table[destination] = destination;
            }
            else {
                out.add(e);
            }
        }
        dump("---------------------- compareInputId", table);

        return out.toArray(new InputAttribute[out.size()]);
    }

    /**
     * Folds the analog bits of a 2D-axis request (axis type 1) into Analog_2D while keeping Button
     * and Touch; e.g. capability 0x5 (Button|Analog) with axis type 1 becomes (0x5 & 0x3) | 0x8 =
     * 0x9.
     */
    static int getCapability(final InputAttribute attr) {
        int cap = attr.getCapability();
        if ( attr.getAxisType() == 1 ) {
            cap = ( cap & (InputType.Button | InputType.Touch)) | InputType.Analog_2D;
        }
        return cap;
    }

    /**
     * Same folding for a device id, applied only when the device's axis-type map has an entry for
     * that id; ids without one keep their raw capability.
     */
    static int getCapability(final DeviceInformation devCap, final int id) {
        int cap = devCap.getCapability(id);
        if ( devCap.getAxisType().containsKey(id) ) {
            final int type = devCap.getAxisType().get(id);
            if ( type == 1 )
                cap = (cap & ( InputType.Button | InputType.Touch)) | InputType.Analog_2D;
        }
        return cap;
    }
    
    /* in some cases, a device may own both Input2.Digital.Trigger and Input2.Analog.Trigger, 
     * app is possible to request one or both.
     */
    static InputAttribute[] processMappingTrigger(final DeviceInformation devCap, final InputAttribute[] in, final int[] table) {
        dump("++++++++++++++++++++++ processMappingTrigger", in);

        // Input ids of the digital and analog trigger; they double as bit positions in the src and
        // dst masks below.
        final int WVR_DIGTIAL_TRIGGER = 9;
        final int WVR_ANALOG_TRIGGER = 17;

        final ArrayList<InputAttribute> out = new ArrayList<InputAttribute>();
        for(final InputAttribute e : in) {
            out.add(e);
        }

        InputAttribute triggerDevice = null;

        int dst = 0;
        // Builds a bit mask of the requested ids that have nonzero capability, so request ids must
        // be below 32; triggerDevice ends as the last request with a trigger id, whatever its
        // capability.
        for (final InputAttribute e : in) {
            final int destination = e.getId();
            if ( e.getCapability() != 0 )
                dst |= (1 << destination);
            if ( destination == WVR_DIGTIAL_TRIGGER || destination == WVR_ANALOG_TRIGGER ) {
                triggerDevice = e;
            }
        }
        final int src = devCap.getButton() | devCap.getTouch() | devCap.getAnalog();
        Log.i(TAG, "src  " + Utils.getBitmaskString(src));
        Log.i(TAG, "dst  " + Utils.getBitmaskString(dst));

        // All three XOR terms must hold. Example: a device with only the digital trigger (bit 9)
        // and an app requesting only the analog trigger (bit 17) give true ^ false, false ^ true
        // and false ^ true, so the pair is cross-mapped. If both sides hold the same trigger, the
        // last term is false and nothing is done.
        final boolean result = 
            // device owns exactly one trigger, app requests exactly one trigger
            (Utils.getValueBoolean(src, WVR_DIGTIAL_TRIGGER) ^ Utils.getValueBoolean(src, WVR_ANALOG_TRIGGER)) & 
            (Utils.getValueBoolean(dst, WVR_DIGTIAL_TRIGGER) ^ Utils.getValueBoolean(dst, WVR_ANALOG_TRIGGER)) &
             // app request different trigger device
            (Utils.getValueBoolean(dst, WVR_DIGTIAL_TRIGGER) ^ Utils.getValueBoolean(src, WVR_DIGTIAL_TRIGGER));
        // Returning the input unchanged leaves every request for the later passes.
        if ( !result ) {
            Log.i(TAG, "---------------------- processMappingTrigger not do");
            return in;
        }

        // Example: a triggerDevice with id 17 and a free slot 9 sets table[9] = 17, so the
        // device's digital trigger feeds the app's analog request. An already-claimed slot takes
        // the error branch and changes nothing.
        if ( triggerDevice.getId() == WVR_ANALOG_TRIGGER && table[WVR_DIGTIAL_TRIGGER] == 0) {
            dump(WVR_DIGTIAL_TRIGGER, triggerDevice.getId());
            table[WVR_DIGTIAL_TRIGGER] = triggerDevice.getId();
        } else if ( triggerDevice.getId() == WVR_DIGTIAL_TRIGGER && table[WVR_ANALOG_TRIGGER] == 0) {
            dump(WVR_ANALOG_TRIGGER, triggerDevice.getId());
            table[WVR_ANALOG_TRIGGER] = triggerDevice.getId();
        } else {
            Log.i(TAG, "***************** ERROR *****************");
            Log.d(TAG, "dst: " + triggerDevice.getId());
            return in;
        }

        // The paired request is dropped so later passes do not map it again to its own id.
        out.remove(triggerDevice);

        dump("---------------------- compareInputId", table);
        return out.toArray(new InputAttribute[out.size()]);
    }

    /* Workaround for back compatibility:
     * maps every remaining request to its own id.
     */
    static InputAttribute[] processBC(final InputAttribute[] in, final int[] table) {
        dump("++++++++++++++++++++++ processBC", in);

        // Nothing is added to out, so the method always returns an empty array after writing
        // table[id] = id for each request, overwriting any earlier entry at that index.
        final ArrayList<InputAttribute> out = new ArrayList<InputAttribute>();
        for(final InputAttribute e : in) {
            final int destination = e.getId();
            table[destination] = destination;
        }
        dump("---------------------- processBC", table);
        Log.i(TAG, "---------------------- processBC");

        return out.toArray(new InputAttribute[out.size()]);
    }
    
    /**
     * For each request, claims the first free source slot, from index 1 upward, whose folded
     * capability equals the request's folded capability exactly; e.g. a 0x9 request takes the
     * first free id whose device capability also folds to 0x9. Requests with no exact match are
     * returned.
     */
    static InputAttribute[] compareCapability(final DeviceInformation devCap, final InputAttribute[] in, final int[] table) {
        dump("++++++++++++++++++++++ comparePartialCapability", in);

        final ArrayList<InputAttribute> out = new ArrayList<InputAttribute>();
        for(final InputAttribute e : in) {
            boolean processed = false;
            final int destination = e.getId();
            final int destCap = getCapability(e);

            for(int j = 1; j < table.length; j++) {
                if ( table[j] != 0 )
                    continue;

                final int soruceCap = getCapability(devCap, j);
                if ( destCap == soruceCap ) {
                    dump(j, destination);
                    table[j] = destination;
                    processed = true;
                    break;
                }
            }
            if (!processed) {
                out.add(e);
            }
        }
        dump("---------------------- comparePartialCapability", table);

        return out.toArray(new InputAttribute[out.size()]);
    }

    /**
     * Looser match on the bits in cap: a request qualifies only if it holds every bit of cap, and
     * it takes the first free source whose raw device capability also holds them. With cap =
     * Button, a 0x3 request can take a 0x1 source. Requests lacking cap or finding no slot are
     * returned.
     */
    static InputAttribute[] comparePartialCapability(final DeviceInformation devCap, final InputAttribute[] in, final int[] table, final int cap) {
        dump("++++++++++++++++++++++ comparePartialCapability: " + cap, in);

        final ArrayList<InputAttribute> out = new ArrayList<InputAttribute>();
        for(final InputAttribute e : in) {
            boolean processed = false;
            final int destination = e.getId();
            final int destCap = getCapability(e);

            if ((destCap&cap) != cap) {
                out.add(e);
                continue;
            }

            // shall check Button/Touch componants only.
            for(int j = 1; j < table.length; j++) {
                if ( table[j] != 0 )
                    continue;

                // Raw capability, not the 2D-folded one, since only the Button/Touch bits are
                // compared.
                final int soruceCap = devCap.getCapability(j);
                if ((soruceCap&cap) == cap) {
                    dump(j, destination);
                    table[j] = destination;
                    processed = true;
                    break;
                }
            }
            if (!processed) {
                out.add(e);
            }
        }
        dump("---------------------- comparePartialCapability: ", table);

        return out.toArray(new InputAttribute[out.size()]);
    }

    /**
     * Lets a button request take a touch source and a touch request take a button source, claiming
     * the first free slot that fits; unplaced requests are returned.
     */
    static InputAttribute[] processExchangeButtonTouch(final DeviceInformation devCap, final InputAttribute[] in, final int[] table) {
        dump("++++++++++++++++++++++ processExchangeButtonTouch", in);

        final ArrayList<InputAttribute> out = new ArrayList<InputAttribute>();
        for(final InputAttribute e : in) {
            boolean processed = false;
            final int destination = e.getId();
            final int capability = getCapability(e);

            for(int j = 1; j < table.length; j++) {
                if ( table[j] != 0 )
                    continue;

                final int srcCap = devCap.getCapability(j);
                Log.i(TAG, String.format("(id, cap) src (%2d, %d), dst(%2d, %d)", j, srcCap, destination, capability));

                // && binds tighter than ||, so this reads (request Button and source Touch) or
                // (source Button and request Touch).
                if ( ((capability&InputType.Button) == InputType.Button) && ((srcCap&InputType.Touch) == InputType.Touch) ||
                        (srcCap&InputType.Button) == InputType.Button && ((capability&InputType.Touch) == InputType.Touch) ) {
                    dump(j, destination);
                    table[j] = destination;
                    processed = true;
                    break;
                }
            }
            if (!processed) {
                out.add(e);
            }
        }
        dump("---------------------- processExchangeButtonTouch: ", table);

        return out.toArray(new InputAttribute[out.size()]);
    }

    
    static void dump(final String msg, final int[] table) {
    }

    /**
     * Formats each request as (id, capability, axisType) with a leading space; empty input yields
     * an empty builder.
     */
    static StringBuilder convert(final InputAttribute[] in) {
        final StringBuilder str = new StringBuilder();
        for(final InputAttribute e : in) {
            final String tmp = String.format("(%d, %d, %d)", e.getId(), e.getCapability(), e.getAxisType());
            str.append(" "+ tmp);
        }
        return str;
    }

    static void dump(final String msg, final InputAttribute[] in) {
    }

    /**
     * Logs the leftover requests only when at least one exists.
     */
    static void warning(final String msg, final InputAttribute[] in) {
        final StringBuilder str = convert(in);
        if ( str.length() > 0 )
            Log.d(TAG, "Item(dst, cap) =>" + str);
    }

    static void dump(final HashMap<Integer,InputAttribute> in) {
    }

    static void dump(final InputAttribute[] in) {
    }

    static void dump(final int src, final int dst) {
    }
}
