/*
 * Read-only holder for one catalog category: two icon resource ids, a title, and two untyped slots
 * that CategoryList fills with subcategory names or filter maps, and with either one Integer or an
 * Integer per subcategory.
 */
package com.dravelor.utils;

public class Category {

    private Object subcategories;
    private int iconWhite, iconColor;
    private String title;
    private Object filters;

    /**
     * Package-private, so only classes in com.dravelor.utils can create categories.
     */
    Category(Object subcategories, int iconWhite, int iconColor, String title, Object filters){
        this.subcategories = subcategories;
        this.iconWhite = iconWhite;
        this.iconColor = iconColor;
        this.title = title;
        this.filters = filters;
    }

    public Object getSubcategories(){
        return this.subcategories;
    }

    public int getIconWhite(){
        return this.iconWhite;
    }

    public int getIconColor(){
        return this.iconColor;
    }

    public String getTitle(){
        return this.title;
    }

    public Object getFilters(){
        return this.filters;
    }
}
