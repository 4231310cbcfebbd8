/*
 * Pins Utility's string helpers to exact outputs: digest formatting, trimming the last path
 * segment, human-readable sizes and folder-name validation.
 */
package com.quarolio.client.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilityTest {

    @Test
    public void digestsAreLowercaseHexWithLeadingZerosKept() {
        // MD5 yields 16 bytes and SHA-256 yields 32, so comparing whole strings checks for 32 and
        // 64 lowercase hex characters with no zero digit dropped.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utility.encryptMD5(""));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Utility.encryptSHA256("abc"));
    }

    @Test
    public void removeAfterGoesUpOneFolder() {
        // Cuts at the last separator, so /X-Cloud/photos/2019 loses /2019.
        assertEquals("/X-Cloud/photos", Utility.removeAfter("/X-Cloud/photos/2019", "/"));
    }

    @Test
    public void fileSizeUsesBytesBelow1024AndOneDecimalAbove() {
        assertEquals("1023 B", Utility.getFileSize(1023));
        assertEquals("1.5 KB", Utility.getFileSize(1536));
        // Exactly 1024 * 1024 bytes prints as 1 MB, so a whole value drops its .0.
        assertEquals("1 MB", Utility.getFileSize(1024 * 1024));
    }

    @Test
    public void folderNameMustBeOneNameWithoutReservedCharacters() {
        assertTrue(Utility.isValidFileName("Holiday photos"));
        assertFalse(Utility.isValidFileName("a/b"));
        assertFalse(Utility.isValidFileName(".."));
        assertFalse(Utility.isValidFileName("   "));
        assertFalse(Utility.isValidFileName("what?"));
    }
}
