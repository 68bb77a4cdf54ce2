/*
 * Pairs a drawable icon resource with a label for one CategoryAdapter row. Both fields are public
 * and mutable.
 */
package com.dravelor.ui.view.adapter;

import android.support.annotation.DrawableRes;

/**
 * Used by {@link CategoryAdapter}
 */
public class CategoryItem {
    @DrawableRes
    public int iconRes;
    public String label;

    public CategoryItem(@DrawableRes int iconRes, String label) {
        this.iconRes = iconRes;
        this.label = label;
    }
}
