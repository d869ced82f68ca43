/*
 * Round-trips the generated push protobuf messages through their adapters: field values must come
 * back intact, unknown fields must be kept byte for byte on re-encode but dropped by redact, and a
 * missing required field must fail both decoding and building.
 */
package com.ixtefen.android.gpnprotocol.gpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import okio.Buffer;

public class PushMessagesTest {
    @Test
    public void messagesEncodeAndDecode() throws Exception {
        PushMsgAck ack = new PushMsgAck.Builder().Msgid(7).FailList(Arrays.asList(3, 4)).build();
        PushMsgAck decodedAck = PushMsgAck.ADAPTER.decode(PushMsgAck.ADAPTER.encode(ack));
        assertEquals(ack, decodedAck);
        assertEquals(Arrays.asList(3, 4), decodedAck.FailList);

        GetRegionResponse region = new GetRegionResponse("sg");
        assertEquals("sg", GetRegionResponse.ADAPTER.decode(GetRegionResponse.ADAPTER.encode(region)).Region);
    }

    @Test
    public void unknownFieldsSurviveRoundTrip() throws Exception {
        // Region "sg" (tag 1) followed by an unknown varint field 9 = 150.
        byte[] wire = new Buffer().write(GetRegionResponse.ADAPTER.encode(new GetRegionResponse("sg")))
                .writeByte(9 << 3).writeByte(0x96).writeByte(0x01).readByteArray();

        GetRegionResponse decoded = GetRegionResponse.ADAPTER.decode(wire);

        // Re-encoding gives the exact input bytes, unknown field included.
        assertArrayEquals(wire, GetRegionResponse.ADAPTER.encode(decoded));
        // The unknown field takes three bytes: the key and two varint bytes.
        assertEquals(3, decoded.unknownFields().size());
        // Redacting drops the unknown field, leaving a message equal to a plain "sg" one.
        assertEquals(new GetRegionResponse("sg"), GetRegionResponse.ADAPTER.redact(decoded));
    }

    @Test
    public void messageWithoutRequiredFieldIsRefused() throws Exception {
        // Only FailList (tag 2) = 5: Msgid is missing.
        byte[] noMsgid = {(byte) (2 << 3), 5};
        try {
            PushMsgAck.ADAPTER.decode(noMsgid);
            fail();
        } catch (IllegalStateException expected) {
            // The message names each missing required field on its own indented line.
            assertEquals("Required field not set:\n  Msgid", expected.getMessage());
        }
        try {
            // Building with no Region fails the same way as decoding does.
            new GetRegionResponse.Builder().build();
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
