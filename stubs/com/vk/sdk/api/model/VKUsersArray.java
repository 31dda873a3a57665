/* Stand-in for the VK SDK's VKUsersArray: the users of a users.get response. */
package com.vk.sdk.api.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class VKUsersArray extends VKApiModel {

    private final List<VKApiUserFull> mUsers = new ArrayList<VKApiUserFull>();

    /**
     * Reads the "response" array; an object without one gives no users.
     */
    @Override
    public VKUsersArray parse(JSONObject object) {
        mUsers.clear();
        JSONArray users = object.optJSONArray("response");
        if (users != null) {
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.optJSONObject(i);
                if (user != null) {
                    mUsers.add(new VKApiUserFull().parse(user));
                }
            }
        }
        return this;
    }

    public VKApiUserFull get(int index) {
        return mUsers.get(index);
    }

    public boolean isEmpty() {
        return mUsers.isEmpty();
    }
}
