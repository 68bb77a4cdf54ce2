/*
 * Holds one match between users as GenericJson. This covers participant ids and names, the items
 * involved, and per-user lists for selection, acceptance, rating and shipment. It also holds
 * per-user shipment addresses and shipments, the latest message and backend metadata. The Map
 * constructor copies a raw response map into these fields, and the getters and a few setters give
 * the rest of the app typed access.
 */
package com.dravelor.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.ArrayMap;
import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Match extends GenericJson implements Serializable {

    @Key
    private boolean isSuperMatch;
    @Key
    private boolean isSwapped;

    @Key
    private List<String> users;
    @Key
    private ArrayMap amazonItem;
    @Key
    private List<ArrayMap> items;
    @Key
    private List<String> usernames;
    @Key
    private List<String> selectedItems;
    @Key
    private List<String> acceptedUsers;
    @Key
    private List<String> ratedUsers;
    @Key
    private List<String> shipmentUsers;

    @Key
    private Map<String, Address> shipmentAddresses;
    @Key
    private Map<String, Shipment> shipments;

    @Key
    private Message lastMessage;
    @Key
    private ArrayMap _kmd;
    @Key
    private ArrayList<String> preSelectedItems;
    @Key("_id")
    private String id;

    public Match() {
    }

    /**
     * The generic casts are unchecked. A list whose elements are not String is not detected here;
     * it fails only when an element is later read as a String.
     */
    public Match(Map map) {
        this.id = (String) map.get("_id");
        this.users = (List<String>) map.get("users");
        this.items = (List<ArrayMap>) map.get("items");
        this.usernames = (List<String>) map.get("usernames");
        this.selectedItems = (List<String>) map.get("selectedItems");
        this.acceptedUsers = (List<String>) map.get("acceptedUsers");
        this.ratedUsers = (List<String>) map.get("ratedUsers");
        this.shipmentUsers = (List<String>) map.get("shipmentUsers");
        // No conversion happens here: the raw map's entries are stored as they are. The Address
        // element type is checked only when an entry is read as an Address.
        this.shipmentAddresses = (Map<String, Address>) map.get("shipmentAddresses");

        // Only a Map value is taken. A missing, null or non-map value leaves shipments null
        // instead of failing the cast.
        if (map.containsKey("shipments") && map.get("shipments") != null && map.get("shipments") instanceof Map) {
            shipments = (Map<String, Shipment>) map.get("shipments");
        }

        this._kmd = (ArrayMap) map.get("_kmd");

        // This is the only nested value turned into a model object, through Message's Map
        // constructor. The value must be an ArrayMap, or the cast throws ClassCastException.
        ArrayMap lastMsg = (ArrayMap) map.get("lastMessage");
        if (lastMsg != null) {
            lastMessage = new Message(lastMsg);
        }

        preSelectedItems = (ArrayList<String>) map.get("preSelectedItems");
    }

    public List<String> getAcceptedUsers() {
        return acceptedUsers;
    }

    public void setLastMessage(Message message) {
        this.lastMessage = message;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPreSelectedItems(ArrayList<String> preSelectedItems) {
        this.preSelectedItems = preSelectedItems;
    }

    //----------------------------------------------------------------------------------------------------------- GETTERS & SETTERS

    public void setShipmentUsers(List<String> shipmentUsers) {
        this.shipmentUsers = shipmentUsers;
    }

    public String getId() {
        return id;
    }

    public boolean isSuperMatch() {
        return isSuperMatch;
    }

    public boolean isSwapped() {
        return isSwapped;
    }

    public List<ArrayMap> getItems() {
        return items;
    }

    public List<String> getUsernames() {
        return usernames;
    }

    public List<String> getUsers() {
        return users;
    }

    public List<String> getRatedUsers() {
        return ratedUsers;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public List<String> getShipmentUsers() {
        return shipmentUsers;
    }

    public Map<String, Address> getShipmentAddresses() {
        return shipmentAddresses;
    }

    public Map<String, Shipment> getShipments() {
        return shipments;
    }

    public ArrayMap getKmd() {
        return _kmd;
    }

    public ArrayList<String> getPreSelectedItems() {
        return preSelectedItems;
    }
}
