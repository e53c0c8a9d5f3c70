// Stand-in for the Facebook SDK 3 GraphUser: a Graph "me" object, read from its JSON.
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class here, while in the SDK GraphUser is an interface.
 */
public class GraphUser {

    private final JSONObject json;

    public GraphUser(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id", null);
    }

    public String getName() {
        return json.optString("name", null);
    }

    public String getBirthday() {
        return json.optString("birthday", null);
    }

    public Object getProperty(String name) {
        return json.opt(name);
    }
}
