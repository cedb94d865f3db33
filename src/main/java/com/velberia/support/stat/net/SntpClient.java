/*
 * Runs one SNTP exchange over UDP and keeps the result as a pair: the estimated true time in epoch
 * milliseconds, and the elapsed-realtime tick it belongs to. requestTime sends a 48-byte client
 * packet stamped with the local send time, reads the reply into the same buffer, and combines the
 * server's three timestamps with the locally measured round trip. Both fields are written only
 * when the whole exchange succeeds. After a failure the getters still return the last good pair,
 * or 0 before any success. The time at a later tick is getNtpTime() plus elapsedRealtime() minus
 * getNtpTimeReference().
 */
package com.velberia.support.stat.net;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks an NTP server for the time (SNTP, RFC 4330) and keeps the answer with the elapsed-realtime
 * instant it belongs to.
 */
public class SntpClient {
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_VERSION = 3;
    /**
     * Byte offsets of the 64-bit timestamps in the packet: originate at 24, receive at 32 and
     * transmit at 40.
     */
    private static final int TRANSMIT_TIME_OFFSET = 40;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    /** Seconds from 1900 to 1970. */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private long ntpTime;
    private long ntpTimeReference;

    /**
     * Returns false on any exception, such as an unknown host or a receive that exceeds timeoutMs,
     * and leaves the stored pair unchanged; the finally block always closes the socket.
     */
    public boolean requestTime(String host, int timeoutMs) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMs);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);
            // Mode 3 goes in the low three bits and version 3 in bits 3 to 5, which gives 0x1B.
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(request);

            // The reply overwrites the request bytes, so the originate field read below is the
            // server's copy of the transmit stamp written above.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            // Taken from the tick difference rather than a second wall-clock read, so a change of
            // the wall clock during the exchange does not skew it.
            long responseTime = requestTime + (responseTicks - requestTicks);

            long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
            // Example: originate 1000, receive 1600, transmit 1610 and response 1220 give (600 +
            // 390) / 2 = 495 ms, so ntpTime becomes 1715.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

            ntpTime = responseTime + clockOffset;
            ntpTimeReference = responseTicks;
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    public long getNtpTime() {
        return ntpTime;
    }

    public long getNtpTimeReference() {
        return ntpTimeReference;
    }

    private long read32(byte[] buffer, int offset) {
        // The first byte is widened to long before its shift so that a top bit of 1 does not make
        // the value negative; the other shifts stay within a positive int.
        return ((long) (buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
                | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
    }

    private long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        // The fraction counts units of 1/2^32 second, so 0x80000000 becomes 500 ms.
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    private void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;
        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) (seconds);
        long fraction = milliseconds * 0x100000000L / 1000L;
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);
        // Only the top three fraction bytes carry the milliseconds; the lowest byte gets a random
        // value.
        buffer[offset] = (byte) (Math.random() * 255.0);
    }
}
