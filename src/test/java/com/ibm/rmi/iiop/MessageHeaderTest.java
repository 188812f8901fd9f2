package com.ibm.rmi.iiop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The 12-byte GIOP message header: magic, version, flags octet, message type, message size. */
public class MessageHeaderTest {

    @Test
    public void headerCarriesVersionByteOrderFragmentFlagAndSize() throws Exception {
        // GIOP 1.2 Fragment, big endian, more to follow: flags 0x02, the request id after the header
        Message fragment = new Message((byte) 1, (byte) 2, Message.GIOPFragment, 9);
        fragment.setFragmentToFollow(true);
        // The header is taken before setSize, yet its size field shows 44. The buffer reflects a
        // later setSize, stored as 56 minus the 12-byte header.
        com.ibm.rmi.util.buffer.ByteBuffer written = fragment.writeHeader(false, false);
        fragment.setSize(16 + 40); // header, request id and 40 body octets
        byte[] bytes = written.toByteArray();
        // Flags 2: big endian with bit 1, more fragments, set. Type 7 is Fragment, followed by
        // request ID 9 big endian.
        assertArrayEquals(new byte[] { 'G', 'I', 'O', 'P', 1, 2, 2, 7, 0, 0, 0, 44, 0, 0, 0, 9 }, bytes);
        Message read = Message.createMessage(bytes, 0);
        assertEquals(Message.GIOPFragment, read.getType());
        assertEquals(2, read.getGIOPMinor());
        assertFalse(read.isLittleEndian());
        assertTrue(read.isFragmentToFollow());
        assertEquals(44, read.getSize());
        assertEquals(9, read.getRequestId());

        // GIOP 1.1, little endian (bit 0) with more fragments (bit 1); the size is little endian
        read = Message.createMessage(new byte[] { 'G', 'I', 'O', 'P', 1, 1, 3, 0, 44, 1, 0, 0 }, 0);
        assertEquals(Message.GIOPRequest, read.getType());
        assertTrue(read.isLittleEndian());
        assertTrue(read.isFragmentToFollow());
        // Little-endian size bytes 44, 1: 44 + 1 * 256 = 300.
        assertEquals(300, read.getSize());

        // GIOP 1.0: the octet is the byte order alone, there is no fragment flag to write
        Message close = new Message((byte) 1, (byte) 0, Message.GIOPCloseConnection, 0);
        close.setFragmentToFollow(true);
        // Despite setFragmentToFollow, the octet is just 1, the little-endian byte order. Type 5
        // is CloseConnection, size 0.
        assertArrayEquals(new byte[] { 'G', 'I', 'O', 'P', 1, 0, 1, 5, 0, 0, 0, 0 }, close.headerBytes(true));
        read = Message.createMessage(new byte[] { 'G', 'I', 'O', 'P', 1, 0, 1, 5, 0, 0, 0, 0 }, 0);
        assertTrue(read.isLittleEndian());
        assertFalse(read.isFragmentToFollow());

        // not GIOP, a version this ORB does not speak, a Fragment in GIOP 1.0
        for (byte[] bad : new byte[][] { { 'J', 'R', 'M', 'I', 1, 2, 0, 0, 0, 0, 0, 0 },
                                         { 'G', 'I', 'O', 'P', 1, 3, 0, 0, 0, 0, 0, 0 },
                                         { 'G', 'I', 'O', 'P', 1, 0, 0, 7, 0, 0, 0, 0 } }) {
            try {
                // The bad cases are: wrong magic, minor 3, and type 7 (Fragment) under GIOP 1.0.
                Message.createMessage(bad, 0);
                fail();
            } catch (GIOPVersionException e) {
                // refused
            }
        }
    }
}
