/*
 * Unit checks for MobileSession. One part covers how projectChoices merges the relay's folder
 * tree, shared projects and profile names into one list of choices. The other covers which login
 * data the session constructor accepts, and the account and scope it derives.
 */
package net.talvebex.codexRelayAndroid;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileSessionTest {
    @Test public void projectChoices() throws Exception {
        // Lenient JSON with bare keys and single quotes. The duplicate /w/root/a child is listed
        // once. The profile key c:/W/B names the C:\w\b folder despite the case and slash
        // differences. An empty profile name falls back to the last path segment.
        JSONArray choices = MobileSession.projectChoices(new JSONObject("{"
                + "directories:[{path:'/w/shared',children:['/w/shared/x']},"
                + "{path:'/w/root',children:['/w/root/a','C:\\\\w\\\\b','/w/root/a']}],"
                + "sharedProjects:[{workdir:'/w/shared',permission:'view'},"
                + "{workdir:'/w/root/a',permission:'edit'},{workdir:'/s/other',permission:'view'}],"
                + "profiles:[{workdirKey:'c:/W/B',name:'Bee'},{workdirKey:'/w/root/a',name:''}]}"));
        // Each row is path, name, readOnly. Own folders come first; shared projects with view
        // permission follow, marked read-only.
        String[][] expected = {{"/w/root/a", "a", "false"}, {"C:\\w\\b", "Bee", "false"},
                {"/w/shared", "shared", "true"}, {"/s/other", "other", "true"}};
        assertEquals(expected.length, choices.length());
        for (int i = 0; i < expected.length; i++) {
            JSONObject choice = choices.getJSONObject(i);
            assertEquals(expected[i][0], choice.getString("path"));
            assertEquals(expected[i][1], choice.getString("name"));
            assertEquals(Boolean.parseBoolean(expected[i][2]), choice.getBoolean("readOnly"));
        }
    }

    /**
     * Token logins carry a null user, while the other kinds carry a user with id u1.
     */
    static JSONObject data(String base, String token, String kind) throws Exception {
        return new JSONObject().put("base", base).put("token", token).put("authKind", kind)
                .put("user", kind.equals("token") ? JSONObject.NULL : new JSONObject().put("id", "u1"));
    }

    @Test public void loginChecks() throws Exception {
        String base = "https://relay.example.com";
        // The refused cases are an unknown authKind, a 15-character account token (16 is accepted)
        // and a non-http base.
        assertThrows(IllegalArgumentException.class, () -> new MobileSession(data(base, "0123456789abcdef", "other")));
        assertThrows(IllegalArgumentException.class, () -> new MobileSession(data(base, "0123456789abcde", "account")));
        assertThrows(IllegalArgumentException.class, () -> new MobileSession(data("ftp://h", "0123456789abcdef", "account")));
        assertEquals("u1", new MobileSession(data(base, "0123456789abcdef", "account")).account);
        // A 3-character token is accepted for a token login. Its account is "token:" plus a fixed
        // hex digest, and a different token yields a different scope.
        MobileSession abc = new MobileSession(data(base, "abc", "token"));
        assertEquals("token:ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", abc.account);
        assertNotEquals(abc.scope, new MobileSession(data(base, "abd", "token")).scope);
    }
}
