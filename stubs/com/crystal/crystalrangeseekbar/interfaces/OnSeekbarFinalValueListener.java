package com.crystal.crystalrangeseekbar.interfaces;

/** Stand-in for crystal range seekbar's OnSeekbarFinalValueListener (com.crystal:crystalrangeseekbar), not served. */
public interface OnSeekbarFinalValueListener {

    void finalValue(Number value);
}
