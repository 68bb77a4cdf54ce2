/*
 * Item is a JSON model for a listed item built on the Google HTTP client's GenericJson: each @Key
 * field maps to a JSON key, with _id and _geoloc read into id and location. The no-argument
 * constructor, which the library's JSON parser needs, starts with an empty image list. The Map
 * constructor converts a loosely typed map into the typed fields, where numbers may be BigDecimal,
 * Integer or Long and nested objects plain maps. Five optional values (facebookId, imageURL,
 * possibleMatch, liked, inDeals) have no fields; they are ordinary GenericJson entries, written by
 * setOptionalFields and the setters, read by getters that check containsKey, and removed by
 * clearOptionalFields.
 */
package com.dravelor.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.ArrayMap;
import com.google.api.client.util.Key;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Item extends GenericJson implements Serializable {

    @Key
    private List<String> itemImages;

    /**
     * The JSON key "_id" is read into this field under a different Java name.
     */
    @Key("_id")
    private String id;

    @Key
    private String itemName;

    @Key
    private List<Integer> marketPlaceCategories;

    @Key
    private int itemCategory;

    @Key
    private long higherValue;

    @Key
    private long lowerValue;

    @Key
    private String userId;

    /**
     * Built by the Map constructor with a single name-to-link entry; getItemThumbnailLink hands it
     * out as a Map<String, String>.
     */
    @Key
    private GenericJson itemThumbnailLink;

    @Key
    private String countryCode;

    @Key
    private String details;

    @Key
    private String conditionDetails;

    /**
     * Two coordinates at indexes 0 and 1, kept as BigDecimal so the number read from JSON is
     * stored exactly.
     */
    @Key("_geoloc")
    private BigDecimal[] location;

    @Key
    private int conditionValue;

    @Key
    private GenericJson additionalDetails;

    @Key
    private List<String> hashTags;

    /**
     * Holds 1 or 0 when the source value was a boolean, otherwise the number as given.
     */
    @Key
    private int permittedShipping;

    /**
     * Maps each image name listed in itemImages to its link.
     */
    @Key
    private GenericJson itemImagesLinks;

    /**
     * The Map constructor only accepts an ArrayMap here, while the setter takes any Map.
     */
    @Key
    private Map highlightContent;

    /**
     * Stays null unless the Map constructor finds a list under "questions".
     */
    @Key
    private List<GenericJson> questions;

    /**
     * A fresh item gets an empty image list rather than null.
     */
    public Item() {
        super();
        itemImages = new ArrayList<>();
    }

    public Item(Map values) {
        id = (String) values.get("_id");
        itemName = (String) values.get("itemName");
        marketPlaceCategories = (List<Integer>) values
                .get("marketPlaceCategories");
        // Numbers parsed into maps may arrive as BigDecimal; intValue truncates, so 3 stays 3 and
        // 3.9 becomes 3.
        if (values.get("itemCategory") instanceof BigDecimal) {
            BigDecimal itemCategoryValue = (BigDecimal) values
                    .get("itemCategory");
            if (itemCategoryValue != null) {
                setItemCategory(itemCategoryValue.intValue());
            }
        } else {
            // Otherwise the value must be an Integer, and a missing key unboxes null and throws
            // NullPointerException.
            itemCategory = (Integer) values.get("itemCategory");
        }
        if (values.get("higherValue") instanceof BigDecimal) {
            BigDecimal higherValueBigDecimal = (BigDecimal) values
                    .get("higherValue");
            if (higherValueBigDecimal != null) {
                setHigherValue(higherValueBigDecimal.longValue());
            }
        } else {
            // When the value is not a BigDecimal it is a boxed Integer or Long.
            higherValue = ((Number) values.get("higherValue")).longValue();
        }
        if (values.get("lowerValue") instanceof BigDecimal) {
            BigDecimal lowerValueBigDecimal = (BigDecimal) values
                    .get("lowerValue");
            if (lowerValueBigDecimal != null) {
                setLowerValue(lowerValueBigDecimal.longValue());
            }
        } else {
            // Handled like higherValue: Integer or Long both work through Number, and a missing
            // key throws NullPointerException.
            lowerValue = ((Number) values.get("lowerValue")).longValue();
        }
        userId = (String) values.get("userId");
        // Only the first key of the map's key set is kept, e.g. {"thumb": "u"} gives a GenericJson
        // holding thumb to u. An empty map throws IndexOutOfBoundsException at get(0), and a
        // non-String value throws ClassCastException.
        if (values.get("itemThumbnailLink") instanceof Map) {
            Map linkMap = (Map) values.get("itemThumbnailLink");
            List<String> linkKeys = new ArrayList(linkMap.keySet());
            String key = linkKeys.get(0);
            String value = (String) linkMap.get(key);
            GenericJson link = new GenericJson();
            link.put(key, value);
            itemThumbnailLink = link;
        }
        countryCode = (String) values.get("countryCode");
        details = (String) values.get("details");
        conditionDetails = (String) values.get("conditionDetails");
        // A parsed list becomes a two-element array from its first two entries, which must be
        // BigDecimal. A shorter list throws IndexOutOfBoundsException, and any extra entries are
        // ignored.
        if (values.get("_geoloc") instanceof ArrayList) {
            ArrayList<BigDecimal> latLngBigDecimalArray = (ArrayList<BigDecimal>) values
                    .get("_geoloc");
            if (latLngBigDecimalArray != null) {
                location = new BigDecimal[]{latLngBigDecimalArray.get(0),
                        latLngBigDecimalArray.get(1)};
            }
        } else {
            // Otherwise the value must already be a BigDecimal[] or null.
            location = (BigDecimal[]) values.get("_geoloc");
        }
        if (values.get("conditionValue") instanceof BigDecimal) {
            BigDecimal conditionValueBigDecimal = (BigDecimal) values
                    .get("conditionValue");
            if (conditionValueBigDecimal != null) {
                conditionValue = conditionValueBigDecimal.intValue();
            }
        } else {
            // Same precondition as itemCategory: a missing key throws NullPointerException on
            // unboxing.
            conditionValue = (Integer) values.get("conditionValue");
        }
        // Entries are copied one by one into a new GenericJson, and their keys must be Strings.
        // When the value is not a Map, including when it is absent, additionalDetails stays null.
        if (values.get("additionalDetails") instanceof Map) {
            Map additionalDetailsMap = (Map) values.get("additionalDetails");
            additionalDetails = new GenericJson();
            if (additionalDetailsMap != null) {
                for (Object keyObject : additionalDetailsMap.keySet()) {
                    Object valueObject = additionalDetailsMap.get(keyObject);
                    additionalDetails.set((String) keyObject, valueObject);
                }
            }
        }
        hashTags = (List<String>) values.get("hashTags");
        itemImages = (List<String>) values.get("itemImages");
        // The value must be an ArrayMap or null. Any other type throws ClassCastException.
        highlightContent = (ArrayMap) values.get("highlightContent");
        // Three forms are accepted. For example, true gives 1, false gives 0, and BigDecimal 2.5
        // gives 2. Any other type keeps the default 0.
        if (values.get("permittedShipping") != null) {
            if (values.get("permittedShipping") instanceof Boolean) {
                if ((Boolean) values.get("permittedShipping")) {
                    permittedShipping = 1;
                } else {
                    permittedShipping = 0;
                }
            } else if (values.get("permittedShipping") instanceof BigDecimal) {
                permittedShipping = ((BigDecimal) values
                        .get("permittedShipping")).intValue();
            } else if (values.get("permittedShipping") instanceof Integer) {
                permittedShipping = (Integer) values.get("permittedShipping");
            }
        }
        // This loop walks itemImages, so it needs the assignment from the map above to run first.
        // Links are taken only for listed names, e.g. itemImages ["a","b"] with links {a: "u1", c:
        // "u3"} gives {a: "u1", b: null}, and c is dropped. Link values must be Strings.
        if (values.get("itemImagesLinks") instanceof Map) {
            Map imageLinksMap = (Map) values.get("itemImagesLinks");
            itemImagesLinks = new GenericJson();
            for (int i = 0; i < getItemImages().size(); i++) {
                String itemImage = getItemImages().get(i);
                itemImagesLinks.set(itemImage,
                        (String) imageLinksMap.get(itemImage));
            }
        } else {
            // Otherwise the value must be a GenericJson or null.
            itemImagesLinks = (GenericJson) values.get("itemImagesLinks");
        }
        // Elements that are already GenericJson are kept as they are, plain maps are copied into a new
        // GenericJson, and anything else is dropped. The list stays null when the key is absent.
        if (values.get("questions") instanceof List
                && values.containsKey("questions")) {
            List questionsObjects = (List) values.get("questions");
            questions = new ArrayList<>();
            for (Object object : questionsObjects) {
                if (object instanceof GenericJson) {
                    questions.add((GenericJson) object);
                } else if (object instanceof Map) {
                    Map questionObjectsMap = (Map) object;
                    GenericJson question = new GenericJson();
                    for (Object keyObject : questionObjectsMap.keySet()) {
                        question.put((String) keyObject, questionObjectsMap.get(keyObject));
                    }
                    questions.add(question);
                }
            }
        }

        setOptionalFields(values);
    }

    /**
     * Sets the optional fields of the item from the given map
     *
     * @param values Map used to get optional fields
     */
    private void setOptionalFields(Map values) {
        // Each optional value is copied only when it is non-null, so an absent key leaves no entry
        // and the getters return their defaults. A value of the wrong type throws
        // ClassCastException.
        if (values.get("facebookId") != null) {
            set("facebookId", (String) values.get("facebookId"));
        }

        if (values.get("imageURL") != null) {
            set("imageURL", (String) values.get("imageURL"));
        }

        if (values.get("possibleMatch") != null) {
            set("possibleMatch", (String) values.get("possibleMatch"));
        }

        if (values.get("liked") != null) {
            set("liked", ((Boolean) values.get("liked")).booleanValue());
        }

        if (values.get("inDeals") != null) {
            set("inDeals", ((Boolean) values.get("inDeals")).booleanValue());
        }
    }

    /**
     * Removes exactly the five dynamic keys written by setOptionalFields and the setters.
     * Afterwards isLiked and isInDeals return false, and getFacebookId, getImageUrl and
     * getPossibleMatch return null.
     */
    public void clearOptionalFields() {
        remove("facebookId");
        remove("imageURL");
        remove("possibleMatch");
        remove("liked");
        remove("inDeals");
    }

    public void setConditionValue(int conditionValue) {
        this.conditionValue = conditionValue;
    }

    public void setHigherValue(long higherValue) {
        this.higherValue = higherValue;
    }

    public void setAdditionalDetails(GenericJson additionalDetails) {
        this.additionalDetails = additionalDetails;
    }

    public void setConditionDetails(String conditionDetails) {
        this.conditionDetails = conditionDetails;
    }

    public void setMarketPlaceCategories(List<Integer> marketPlaceCategories) {
        this.marketPlaceCategories = marketPlaceCategories;
    }

    public void setHighlightContent(Map highlightContent) {
        this.highlightContent = highlightContent;
    }

    /**
     * Stored as the dynamic "liked" entry rather than a field, which is why clearOptionalFields
     * can remove it.
     */
    public void setLiked(boolean isPicked) {
        this.set("liked", isPicked);
    }

    /**
     * Only the first two entries are used. new BigDecimal(double) keeps the exact binary value, so
     * 0.1 becomes 0.1000000000000000055511151231257827021181583404541015625, and getLocation turns
     * it back into 0.1.
     */
    public void setLocation(double[] location) {
        this.location = new BigDecimal[]{new BigDecimal(location[0]),
                new BigDecimal(location[1])};
    }

    /**
     * Returns the stored list itself, so a caller's changes to it show up in the item.
     */
    public List<Integer> getMarketPlaceCategories() {
        return marketPlaceCategories;
    }

    /**
     * @param itemCategory the itemCategory to set
     */
    public void setItemCategory(int itemCategory) {
        this.itemCategory = itemCategory;
    }

    /**
     * @param lowerValue the lowerValue to set
     */
    public void setLowerValue(long lowerValue) {
        this.lowerValue = lowerValue;
    }

    public void setItemThumbnailLink(GenericJson itemImageLinks) {
        this.itemThumbnailLink = itemImageLinks;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setItemImages(List<String> itemImages) {
        this.itemImages = itemImages;
    }

    public void setInDeals(boolean inDeals) {
        this.set("inDeals", inDeals);
    }

    public Map getHighlightContent() {
        return highlightContent;
    }

    public void setPermittedShipping(int permittedShipping) {
        this.permittedShipping = permittedShipping;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setHashTags(List<String> hashTags) {
        this.hashTags = hashTags;
    }

    public GenericJson getAdditionalDetails() {
        return additionalDetails;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getConditionDetails() {
        return conditionDetails;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    /**
     * GenericJson is a Map<String, Object>, so this cast compiles without checking that the values
     * are Strings.
     */
    public Map<String, String> getItemThumbnailLink() {
        return (Map) itemThumbnailLink;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public GenericJson getItemImagesLinks() {
        return itemImagesLinks;
    }

    public String getId() {
        return id;
    }

    public int getConditionValue() {
        return conditionValue;
    }

    public String getDetails() {
        return details;
    }

    public long getHigherValue() {
        return higherValue;
    }

    public int getItemCategory() {
        return itemCategory;
    }

    public List<String> getItemImages() {
        return itemImages;
    }

    public String getItemName() {
        return itemName;
    }

    /**
     * Builds a new array on every call. A null location yields {0, 0}, so a missing location reads
     * the same as coordinates 0, 0.
     */
    public double[] getLocation() {
        double[] loc = new double[2];
        if (location != null) {
            loc[0] = location[0].doubleValue();
            loc[1] = location[1].doubleValue();
        } else {
            loc[0] = 0;
            loc[1] = 0;
        }

        return loc;
    }

    public long getLowerValue() {
        return lowerValue;
    }

    public String getUserId() {
        return userId;
    }

    public List<String> getHashTags() {
        return hashTags;
    }

    public int getPermittedShipping() {
        return permittedShipping;
    }

    public List<GenericJson> getQuestions() {
        return questions;
    }

    public void setFacebookId(String facebookId) {
        this.set("facebookId", facebookId);
    }

    public void setImageUrl(String imageUrl) {
        this.set("imageURL", imageUrl);
    }

    /**
     * Returns false when "liked" was never set or has been removed.
     */
    public boolean isLiked() {
        if (this.containsKey("liked")) {
            return (Boolean) this.get("liked");
        }
        return false;
    }

    /**
     * This class has no setter for the key; of its own code, only setOptionalFields writes it.
     */
    public String getPossibleMatch() {
        if (this.containsKey("possibleMatch")) {
            return (String) this.get("possibleMatch");
        }
        return null;
    }

    public String getImageUrl() {
        if (this.containsKey("imageURL")) {
            return (String) this.get("imageURL");
        }
        return null;
    }

    public String getFacebookId() {
        if (this.containsKey("facebookId")) {
            return (String) this.get("facebookId");
        }
        return null;
    }

    public boolean isInDeals() {
        if (this.containsKey("inDeals")) {
            return (Boolean) this.get("inDeals");
        }
        return false;
    }
}
