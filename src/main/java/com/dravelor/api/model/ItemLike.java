/*
 * Holds one like or unlike of an item. As GenericJson it uses the keys itemId and liked. The
 * JSONObject constructor and toJson use the keys itemId and isLike instead.
 */
package com.dravelor.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemLike extends GenericJson {
    @Key
    private String itemId;
    @Key("liked")
    private boolean isLike;

    public ItemLike() {
    }

    /**
     * A missing or mistyped key makes getString or getBoolean throw. The exception is only
     * printed, and the object keeps whatever was read before the failure: for example, itemId set
     * while isLike stays false.
     */
    public ItemLike(JSONObject object) {
        try {
            itemId = object.getString("itemId");
            isLike = object.getBoolean("isLike");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setLike(boolean like) {
        isLike = like;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("itemId", itemId);
            object.put("isLike", isLike);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
