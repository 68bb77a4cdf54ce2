/*
 * Holds a shipping choice: an internal name, a display name and the largest package it accepts.
 * The Map constructor builds it, together with its nested MaxSize, from a raw map. MaxSize's
 * getters return the limits as plain numbers.
 */
package com.dravelor.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

public class ShippingOption extends GenericJson implements Serializable {
    @Key("name")
    private String name;
    @Key("display_name")
    private String displayName;
    @Key("maxSize")
    private MaxSize maxSize;

    public ShippingOption() {

    }

    public ShippingOption(Map option) {
        this.name = (String) option.get("name");
        this.displayName = (String) option.get("display_name");

        // maxSize is created even when the key is missing. In that case the nested constructor
        // receives null and throws NullPointerException on its first get.
        final Map map = (Map) option.get("maxSize");
        this.maxSize = new MaxSize(map);
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public MaxSize getMaxSize() {
        return maxSize;
    }

    /**
     * The short keys l, w and h bind to length, width and height.
     */
    public static class MaxSize extends GenericJson implements Serializable {

        @Key
        private BigDecimal weight;
        @Key("l")
        private BigDecimal length;
        @Key("w")
        private BigDecimal width;
        @Key("h")
        private BigDecimal height;

        public MaxSize() {
        }

        public MaxSize(Map option) {
            this.weight = (BigDecimal) option.get("weight");
            this.length = (BigDecimal) option.get("l");
            this.width = (BigDecimal) option.get("w");
            this.height = (BigDecimal) option.get("h");
        }

        /**
         * Each getter unboxes the stored BigDecimal, so a missing limit throws
         * NullPointerException. The int getters drop fractions: a length of 30.5 is returned as
         * 30.
         */
        public double getWeight() {
            return weight.doubleValue();
        }

        public int getLength() {
            return length.intValue();
        }

        public int getWidth() {
            return width.intValue();
        }

        public int getHeight() {
            return height.intValue();
        }
    }
}
