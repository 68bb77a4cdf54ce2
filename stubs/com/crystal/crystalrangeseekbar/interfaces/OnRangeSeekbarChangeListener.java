package com.crystal.crystalrangeseekbar.interfaces;

/** Stand-in for crystal range seekbar's OnRangeSeekbarChangeListener (com.crystal:crystalrangeseekbar), not served. */
public interface OnRangeSeekbarChangeListener {

    void valueChanged(Number minValue, Number maxValue);
}
