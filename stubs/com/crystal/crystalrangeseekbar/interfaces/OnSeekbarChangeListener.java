package com.crystal.crystalrangeseekbar.interfaces;

/** Stand-in for crystal range seekbar's OnSeekbarChangeListener (com.crystal:crystalrangeseekbar), not served. */
public interface OnSeekbarChangeListener {

    void valueChanged(Number value);
}
