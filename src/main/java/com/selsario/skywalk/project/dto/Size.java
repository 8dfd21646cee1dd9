package com.selsario.skywalk.project.dto;

/**
 * A numeric value paired with a SizeUnit. A new Size is 0.0 GiB.
 */
public class Size {

    private Double value = 0.0;
    private SizeUnit unit = SizeUnit.GB; // Default to Gibibytes

    public Size() {
    }

    /**
     * Size constructor method.
     * The constructor throws IllegalArgumentException if the unit is invalid.
     *
     * @param value The numerical value of the size.
     * @param unit The size unit.
     */
    public Size(Double value, String unit) {
        this(value, SizeUnit.fromName(unit));
    }

    public Size(Double value, SizeUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public SizeUnit getUnit() {
        return unit;
    }

    public String getUnitName() {
        return this.unit.getName();
    }

    /**
     * Throws IllegalArgumentException for an unknown name and leaves the unit unchanged.
     */
    public void setUnitName(String unitName) {
        this.unit = SizeUnit.fromName(unitName);
    }

    public void setUnit(SizeUnit unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        // Produces text such as "10.0 GiB". unit must not be null here or in getUnitName.
        return this.value + " " + this.unit.getName();
    }
}
