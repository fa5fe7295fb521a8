package com.parse;

import org.json.JSONObject;

/**
 * Test-only: lives in package com.parse to build a ParseObject as a server answer holds it, with a
 * createdAt of the test's choosing.
 */
public final class ParseTestObjects {
    private ParseTestObjects() {}

    public static ParseObject fromServer(String className, JSONObject json) {
        return ParseObject.fromJSON(json, className, true);
    }
}
