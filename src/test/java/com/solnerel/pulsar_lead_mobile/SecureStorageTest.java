package com.solnerel.pulsar_lead_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    private final DartSide dart = new DartSide();

    @After
    public void removeKeystore() {
        Security.removeProvider("AndroidKeyStore");
    }

    private Object read(String key) {
        return dart.call(DartSide.STORAGE, "read", "key", key).value;
    }

    @Test
    public void valuesAreWrittenReadAndDeleted() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        assertEquals(true, dart.call(DartSide.STORAGE, "write", "key", "token", "value", "secreto-123").value);
        dart.call(DartSide.STORAGE, "write", "key", "user", "value", "ana@solnerel.com");
        dart.call(DartSide.STORAGE, "write", "key", "empty", "value", "");
        assertEquals("secreto-123", read("token"));
        assertEquals("ana@solnerel.com", read("user"));
        assertEquals("", read("empty"));
        assertNull(read("never"));

        String file = new String(Files.readAllBytes(new File(dart.activity.getDataDir(),
                "shared_prefs/solnerel_secure_vault.xml").toPath()));
        assertFalse(file.contains("secreto-123") || file.contains("ana@solnerel.com"));

        assertEquals(true, dart.call(DartSide.STORAGE, "delete", "key", "token").value);
        assertEquals(true, dart.call(DartSide.STORAGE, "delete", "key", "").value);
        assertNull(read("token"));
        assertEquals("ana@solnerel.com", read("user"));
        assertEquals(true, dart.call(DartSide.STORAGE, "deleteAll").value);
        assertNull(read("user"));
        assertNull(read("empty"));
    }

    @Test
    public void invalidArgumentsAreRefused() {
        Security.addProvider(new AndroidKeyStoreProvider());
        assertEquals("INVALID_ARGS", dart.call(DartSide.STORAGE, "write", "key", "", "value", "v").errorCode);
        assertEquals("INVALID_ARGS", dart.call(DartSide.STORAGE, "write", "value", "v").errorCode);
        assertEquals("INVALID_ARGS", dart.call(DartSide.STORAGE, "write", "key", "k").errorCode);
        assertEquals("INVALID_KEY", dart.call(DartSide.STORAGE, "read", "key", "").errorCode);
    }

    @Test
    public void withoutKeystoreStorageFails() {
        assertEquals("SECURE_VAULT_ERROR", dart.call(DartSide.STORAGE, "read", "key", "token").errorCode);
    }
}
