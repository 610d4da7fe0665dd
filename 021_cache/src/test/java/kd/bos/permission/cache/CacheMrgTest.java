package kd.bos.permission.cache;

import static kd.bos.permission.cache.PermTestData.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CacheMrgTest {

    @BeforeEach
    void reset() {
        PermTestData.reset();
    }

    @Test
    void putGetPrefixClearAndClearAll() {
        String type = (String) call("CacheMrg", "getType4UserRole");
        call("CacheMrg", "putCache", type, "u1_a", "x");
        call("CacheMrg", "putCache", type, "u1_b", "y");
        call("CacheMrg", "putCache", type, "u2_a", "z");
        assertEquals("x", call("CacheMrg", "getCache", type, "u1_a"));

        call("CacheMrg", "clearCacheByPrekey", type, "u1_");
        assertNull(call("CacheMrg", "getCache", type, "u1_a"));
        assertNull(call("CacheMrg", "getCache", type, "u1_b"));
        assertEquals("z", call("CacheMrg", "getCache", type, "u2_a"));

        call("CacheMrg", "clearAllCache");
        assertNull(call("CacheMrg", "getCache", type, "u2_a"));
    }
}
