/*
 * Checks OpenVpnService's static formatters for the session clock and for traffic sizes in
 * 1024-byte units.
 */
package com.tornetia;

import static org.junit.Assert.assertEquals;

import com.tornetia.service.OpenVpnService;

import org.junit.Test;

public class OpenVpnServiceTest {

    @Test
    public void formatsSessionTimeAndByteCounts() {
        // The argument is a start time: 3723000 ms before now is 1 h 2 min 3 s, which gives
        // 1:02:03.
        assertEquals("1:02:03", OpenVpnService.formatElapsedTime(System.currentTimeMillis() - 3723000));
        assertEquals("1023 B", OpenVpnService.humanReadableByteCount(1023, false));
        // The true flag adds the per-second suffix.
        assertEquals("1.0 KB/s", OpenVpnService.humanReadableByteCount(1024, true));
        assertEquals("1.5 MB", OpenVpnService.humanReadableByteCount(1572864, false));
        assertEquals("2.0 GB", OpenVpnService.humanReadableByteCount(2147483648L, false));
    }
}
