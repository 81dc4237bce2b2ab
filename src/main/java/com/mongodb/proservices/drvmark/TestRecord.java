/*
 * Defines the top-level benchmark document that Morphia stores in collection `records-0`. It has
 * an id, twenty scalar fields, and an embedded list of subrecords. The benchmark's
 * `generateRecord` fills every field, its read phase sums values from the embedded list, and its
 * update phase appends text to `val_0`, `val_4`, `val_8`, `val_12` and `val_16` before saving each
 * record back.
 */
package com.mongodb.proservices.drvmark;

import java.util.Date;
import java.util.List;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * The collection name must match the one that the create phase drops, or old records would remain
 * and be counted by the read and update phases.
 */
@Entity("records-0")
class TestRecord {
    /**
     * Holds the generated string id such as "44-300", so saving a record with an existing id
     * replaces it rather than adding another.
     */
    @Id
    private String id;

    /**
     * The twenty fields repeat a String, Date, Double, Long cycle, so each field's type follows
     * from its position mod 4.
     */
    private String val_0;

    private Date val_1;

    private Double val_2;

    private Long val_3;

    private String val_4;

    private Date val_5;

    private Double val_6;

    private Long val_7;

    private String val_8;

    private Date val_9;

    private Double val_10;

    private Long val_11;

    private String val_12;

    private Date val_13;

    private Double val_14;

    private Long val_15;

    private String val_16;

    private Date val_17;

    private Double val_18;

    private Long val_19;

    @Embedded
    private List<TestSubRecord> arr;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getVal_0() {
        return val_0;
    }

    public void setVal_0(final String val_0) {
        this.val_0 = val_0;
    }

    public Date getVal_1() {
        return val_1;
    }

    public void setVal_1(final Date val_1) {
        this.val_1 = val_1;
    }

    public Double getVal_2() {
        return val_2;
    }

    public void setVal_2(final Double val_2) {
        this.val_2 = val_2;
    }

    public Long getVal_3() {
        return val_3;
    }

    public void setVal_3(final Long val_3) {
        this.val_3 = val_3;
    }

    public String getVal_4() {
        return val_4;
    }

    public void setVal_4(final String val_4) {
        this.val_4 = val_4;
    }

    public Date getVal_5() {
        return val_5;
    }

    public void setVal_5(final Date val_5) {
        this.val_5 = val_5;
    }

    public Double getVal_6() {
        return val_6;
    }

    public void setVal_6(final Double val_6) {
        this.val_6 = val_6;
    }

    public Long getVal_7() {
        return val_7;
    }

    public void setVal_7(final Long val_7) {
        this.val_7 = val_7;
    }

    public String getVal_8() {
        return val_8;
    }

    public void setVal_8(final String val_8) {
        this.val_8 = val_8;
    }

    public Date getVal_9() {
        return val_9;
    }

    public void setVal_9(final Date val_9) {
        this.val_9 = val_9;
    }

    public Double getVal_10() {
        return val_10;
    }

    public void setVal_10(final Double val_10) {
        this.val_10 = val_10;
    }

    public Long getVal_11() {
        return val_11;
    }

    public void setVal_11(final Long val_11) {
        this.val_11 = val_11;
    }

    public String getVal_12() {
        return val_12;
    }

    public void setVal_12(final String val_12) {
        this.val_12 = val_12;
    }

    public Date getVal_13() {
        return val_13;
    }

    public void setVal_13(final Date val_13) {
        this.val_13 = val_13;
    }

    public Double getVal_14() {
        return val_14;
    }

    public void setVal_14(final Double val_14) {
        this.val_14 = val_14;
    }

    public Long getVal_15() {
        return val_15;
    }

    public void setVal_15(final Long val_15) {
        this.val_15 = val_15;
    }

    public String getVal_16() {
        return val_16;
    }

    public void setVal_16(final String val_16) {
        this.val_16 = val_16;
    }

    public Date getVal_17() {
        return val_17;
    }

    public void setVal_17(final Date val_17) {
        this.val_17 = val_17;
    }

    public Double getVal_18() {
        return val_18;
    }

    public void setVal_18(final Double val_18) {
        this.val_18 = val_18;
    }

    public Long getVal_19() {
        return val_19;
    }

    public void setVal_19(final Long val_19) {
        this.val_19 = val_19;
    }

    public List<TestSubRecord> getArr() {
        return arr;
    }

    public void setArr(final List<TestSubRecord> arr) {
        this.arr = arr;
    }
}
