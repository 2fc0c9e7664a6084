/*
 * Checks ErrorCodeUtil's code-to-text lookup and its access and key checks, which are given
 * resolved text rather than raw codes.
 */
package com.galtavia.smartlocker.ble.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ErrorCodeUtilTest {

    @Test
    public void codesResolveToTheirText() {
        // The exact expected texts pin the lookup table, so editing a message breaks these.
        assertEquals("OK", ErrorCodeUtil.resolveCode("2.01"));
        assertEquals("钥匙ID无效", ErrorCodeUtil.resolveCode("7.04"));
        assertEquals("录制异常", ErrorCodeUtil.resolveCode("9.99"));
    }

    @Test
    public void accessAndKeyChecksMatchTheirTexts() {
        assertTrue(ErrorCodeUtil.isValidAccess(ErrorCodeUtil.resolveCode("3.01")));
        // 6.01 resolves to text that fails the access check, while 6.04 and 7.04 both pass the key
        // check and 4.04 does not.
        assertFalse(ErrorCodeUtil.isValidAccess(ErrorCodeUtil.resolveCode("6.01")));
        assertTrue(ErrorCodeUtil.isValidKey(ErrorCodeUtil.resolveCode("6.04")));
        assertTrue(ErrorCodeUtil.isValidKey(ErrorCodeUtil.resolveCode("7.04")));
        assertFalse(ErrorCodeUtil.isValidKey(ErrorCodeUtil.resolveCode("4.04")));
    }
}
