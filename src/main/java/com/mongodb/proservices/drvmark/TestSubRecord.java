/*
 * Holds one element of a `TestRecord`'s embedded array. It has ten scalar fields in a repeating
 * String, Date, Double, Long cycle. The benchmark sets every field from the element index and
 * record number, and its read phase sums `subval2` from element index 10.
 */
package com.mongodb.proservices.drvmark;

import java.util.Date;

import org.mongodb.morphia.annotations.Embedded;

/**
 * Marked embedded rather than as an entity, so these values live only inside their parent record
 * and have no collection of their own.
 */
@Embedded
public class TestSubRecord {
    private String subval0;

    private Date subval1;

    /**
     * Set to the element index × 2π, so element 10 holds about 62.83; the read phase adds up this
     * value.
     */
    private Double subval2;

    private Long subval3;

    private String subval4;

    private Date subval5;

    private Double subval6;

    private Long subval7;

    private String subval8;

    private Date subval9;

    public String getSubval0() {
        return subval0;
    }

    public void setSubval0(final String subval0) {
        this.subval0 = subval0;
    }

    public Date getSubval1() {
        return subval1;
    }

    public void setSubval1(final Date subval1) {
        this.subval1 = subval1;
    }

    public Double getSubval2() {
        return subval2;
    }

    public void setSubval2(final Double subval2) {
        this.subval2 = subval2;
    }

    public Long getSubval3() {
        return subval3;
    }

    public void setSubval3(final Long subval3) {
        this.subval3 = subval3;
    }

    public String getSubval4() {
        return subval4;
    }

    public void setSubval4(final String subval4) {
        this.subval4 = subval4;
    }

    public Date getSubval5() {
        return subval5;
    }

    public void setSubval5(final Date subval5) {
        this.subval5 = subval5;
    }

    public Double getSubval6() {
        return subval6;
    }

    public void setSubval6(final Double subval6) {
        this.subval6 = subval6;
    }

    public Long getSubval7() {
        return subval7;
    }

    public void setSubval7(final Long subval7) {
        this.subval7 = subval7;
    }

    public String getSubval8() {
        return subval8;
    }

    public void setSubval8(final String subval8) {
        this.subval8 = subval8;
    }

    public Date getSubval9() {
        return subval9;
    }

    public void setSubval9(final Date subval9) {
        this.subval9 = subval9;
    }
}
