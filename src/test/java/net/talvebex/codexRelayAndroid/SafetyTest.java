/*
 * Table tests for the Safety checks. Each test lists accepted inputs with their normalised
 * results, then a list of inputs that must be refused: by a false result for package names, and by
 * IllegalArgumentException for the others.
 */
package net.talvebex.codexRelayAndroid;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafetyTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void packageName() {
        assertTrue(Safety.packageName("com.example.app"));
        // "a." plus 253 letters makes 255 characters and passes, while 256 fails. Names need a dot
        // and non-empty segments, and a segment must not begin with a digit.
        assertTrue(Safety.packageName("a." + "b".repeat(253)));
        for (String bad : new String[]{"app", "com.1app", "com..app", "com.app.", "a." + "b".repeat(254), null}) {
            assertFalse(bad, Safety.packageName(bad));
        }
    }

    @Test public void relayUrl() {
        // Base URLs are trimmed and lose trailing slashes. The scheme and host are lowercased, and
        // the 443 port is dropped for https. Other schemes, a missing host, user info, a query, a
        // fragment and spaces are refused.
        assertEquals("https://relay.example.com", Safety.relayUrl("  https://relay.example.com/ "));
        assertEquals("http://h:8080/base", Safety.relayUrl("http://h:8080/base//"));
        assertEquals("https://relay.example.com", Safety.relayUrl("Https://Relay.Example.com:443"));
        for (String bad : new String[]{"ftp://h", "https:///x", "relay.example.com", "https://u:p@h",
                "https://h/?a=1", "https://h/#f", "http://h/ x", null}) {
            assertThrows(bad, IllegalArgumentException.class, () -> Safety.relayUrl(bad));
        }
    }

    @Test public void child() throws Exception {
        File parent = folder.getRoot();
        // child returns the name under the canonical parent. With false only one plain segment is
        // allowed; with true, nested paths are allowed, but not dot segments, empty segments, a
        // trailing slash or a leading slash.
        assertEquals(new File(parent.getCanonicalFile(), "a.txt"), Safety.child(parent, "a.txt", false));
        assertEquals(new File(parent.getCanonicalFile(), "a/b"), Safety.child(parent, "a/b", true));
        for (String bad : new String[]{"", ".", "..", "a/b", "a\nb", "a\u007f", null}) {
            assertThrows(bad, IllegalArgumentException.class, () -> Safety.child(parent, bad, false));
        }
        for (String bad : new String[]{"a/../b", "a//b", "a/", "/a"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> Safety.child(parent, bad, true));
        }
    }

    @Test public void relativePath() {
        // Duplicate and trailing slashes collapse. An empty path is allowed only when the flag is
        // true, and 4096 characters is the longest accepted.
        assertEquals("a/b", Safety.relativePath("a//b/", false));
        assertEquals("", Safety.relativePath("", true));
        assertEquals(4096, Safety.relativePath("a".repeat(4096), false).length());
        for (String bad : new String[]{"/x", "C:x", "a\\b", "a/../b", "./a", "a\tb",
                "a".repeat(4097), "", "//"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> Safety.relativePath(bad, false));
        }
    }
}
