// Stand-in for CrystalRangeSeekbar's change-listener interface (com.crystal:crystalrangeseekbar), which
// no registry here serves; told the selected range whenever it is set or changes.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
