/*
 * Holds package dimensions and weight as BigDecimal JSON fields. The setters accept plain numbers
 * and wrap them.
 */
package com.dravelor.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.io.Serializable;
import java.math.BigDecimal;

public class PackageSize extends GenericJson implements Serializable {
    @Key
    private BigDecimal height;
    @Key
    private BigDecimal length;
    @Key
    private BigDecimal weight;
    @Key
    private BigDecimal width;

    /**
     * Weight goes through its string form, so the decimal Java prints is kept. For example, 1.2
     * stays 1.2 instead of the long binary expansion that new BigDecimal(double) would produce.
     */
    public void setWeight(double weight) {
        this.weight = new BigDecimal("" + weight);
    }

    public void setLength(int length) {
        this.length = new BigDecimal(length);
    }

    public void setWidth(int width) {
        this.width = new BigDecimal(width);
    }

    public void setHeight(int height) {
        this.height = new BigDecimal(height);
    }
}
