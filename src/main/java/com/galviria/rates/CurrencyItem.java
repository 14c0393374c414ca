/*
 * Holds one rate row, a source and a target currency with code, name and value each; the
 * fragment's parser fills it through setters and the list adapter reads the target side.
 */
package com.galviria.rates;

// create one item of the currency arraylist
public class CurrencyItem {
    /**
     * Every field starts as an empty string or zero, so getters return a usable value for parts
     * the JSON lacked.
     */
    private String fromCode = "";
    private String toCode = "";
    private String fromName = "";
    private String toName = "";
    private double fromValue = 0;
    private double toValue = 0;

    /**
     * The fragment matches this name against "no connexion" to spot its offline marker item; the
     * empty default keeps that comparison from failing on unnamed items.
     */
    public String getFromName() {
        return fromName;
    }

    public void setFromValue(double fromValue) {
        this.fromValue = fromValue;
    }

    public void setFromCode(String fromCode) {
        this.fromCode = fromCode;
    }

    public String getToCode() {
        return toCode;
    }

    public void setToValue(double toValue) {
        this.toValue = toValue;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getToName() {
        return toName;
    }

    public void setToCode(String toCode) {
        this.toCode = toCode;
    }

    public double getToValue() {
        return toValue;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    /**
     * Only place where fromCode and fromValue are read, since neither has a getter.
     */
    @Override
    public String toString() {
        return "CurrencyItem{" +
                "fromCode='" + fromCode + '\'' +
                ", toCode='" + toCode + '\'' +
                ", fromName='" + fromName + '\'' +
                ", toName='" + toName + '\'' +
                ", fromValue=" + fromValue +
                ", toValue=" + toValue +
                '}';
    }
}
