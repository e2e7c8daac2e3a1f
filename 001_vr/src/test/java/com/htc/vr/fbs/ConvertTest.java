/*
 * Builds hand buffers with FlatBuffers builders and checks that convertTo fills existing
 * HandGestureState and HandTracking objects from them. Each test finishes a buffer, reads its root
 * table back from dataBuffer(), and compares the decoded fields with the values written.
 */
package com.htc.vr.fbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.flatbuffers.FlatBufferBuilder;
import com.htc.vr.Finger;
import com.htc.vr.GestureType;
import com.htc.vr.Hand;
import com.htc.vr.HandGestureState;
import com.htc.vr.HandTracking;
import com.htc.vr.Quaternion;
import com.htc.vr.Vector3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Hand buffers as the service writes them (FlatBuffers builders), decoded into the SDK's types. */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {
    @Test
    public void handGestureIsDecoded() {
        FlatBufferBuilder b = new FlatBufferBuilder();
        // Finishing the buffer marks its root table so getRootAsRawHandGestureState can read it;
        // the two gesture fields get the THUMB_UP value and 42, then the timestamp.
        RawHandGestureState.finishRawHandGestureStateBuffer(b,
                RawHandGestureState.createRawHandGestureState(b, GestureType.THUMB_UP.getValue(), 42, 123456789L));
        // convertTo writes into this existing object instead of returning a new one.
        HandGestureState state = new HandGestureState();

        ConvertKt.convertTo(RawHandGestureState.getRootAsRawHandGestureState(b.dataBuffer()), state);

        // 42 is no gesture type: it reads as INVALID.
        assertEquals(new HandGestureState(GestureType.THUMB_UP, GestureType.INVALID, 123456789L), state);
    }

    @Test
    public void handTrackingIsDecodedAndAnUntrackedHandIsNull() {
        float[] v = new float[RawHandTracking.HAND_SIZE];
        // Filling slot i with i shows which slot each decoded field came from. Position takes 0 to
        // 2, orientation 3 to 6 and the velocities 7 to 12. Each finger then takes four joints of
        // three floats: thumb 13 to 24, index 25 to 36, middle from 37, and the pinky tip ends at
        // 70 to 72.
        for (int i = 0; i < v.length; i++) v[i] = i;
        FlatBufferBuilder b = new FlatBufferBuilder();
        int right = RawHandTracking.createRightVector(b, v);
        // Offset 0 stands for the left vector, so no left hand is written and the decoder is
        // expected to leave getLeft() null.
        RawHandTracking.finishRawHandTrackingBuffer(b, RawHandTracking.createRawHandTracking(b, right, 0, 77L));
        HandTracking tracking = new HandTracking();

        ConvertKt.convertTo(RawHandTracking.getRootAsRawHandTracking(b.dataBuffer()), tracking);

        Hand hand = tracking.getRight();
        assertEquals(new Vector3(0, 1, 2), hand.getPosition());
        assertEquals(new Quaternion(3, 4, 5, 6), hand.getOrientation());
        assertEquals(new Vector3(7, 8, 9), hand.getLinearVelocity());
        assertEquals(new Vector3(10, 11, 12), hand.getAngularVelocity());
        assertEquals(new Finger(new Vector3(13, 14, 15), new Vector3(16, 17, 18), new Vector3(19, 20, 21),
                new Vector3(22, 23, 24)), hand.getThumb());
        assertEquals(new Vector3(37, 38, 39), hand.getMiddle().getJoint1());
        assertEquals(new Vector3(70, 71, 72), hand.getPinky().getTip());
        assertNull(tracking.getLeft());
        assertEquals(77L, tracking.getTimestamp());
    }
}
