package com.obsator.pivot.table.context;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.table.TableContext;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Context that performs no direct data value binding but instead maps every
 * row to a single group member within the axis to which it is attached.
 */
public class SingleGroupContext implements TableContext {
    /**
     * Every row maps to this one value, whatever it holds.
     */
    protected String singleValue;
    protected Map valuesByLocale;

    /**
     * Creates an instance of this class.
     * 
     * @param singleValue the single return value for the extractMemberValue() method.
     */
    public SingleGroupContext(String singleValue) {
        EvaluationVersion.startEvaluation();
        this.singleValue = singleValue;
    }

    /**
     * All members are the single group, so they always compare equal.
     */
    public int compareMemberValues(Object memberValue1, Object memberValue2) {
        return 0;
    }

    public Object extractMemberValue(List extractedValue) {
        return singleValue;
    }

    /**
     * Sets the value to use as the single group member identifier for a specific locale.
     * @param locale the locale of the value.
     * @param value  the value to use for the locale.
     */
    public void setValueForLocale(Locale locale, String value) {
        // The map is created lazily, so it stays null until a locale is first set.
        if (valuesByLocale == null) {
            valuesByLocale = new HashMap();
        }
        valuesByLocale.put(locale, value);
    }

    /**
     * A value mapped to the locale takes precedence over the member value. Without one,
     * memberValue must be non-null, since toString is called on it.
     */
    public String getCaption(Object memberValue, List extractedValue, Locale locale) {
        Object value = memberValue;
        if (locale != null && valuesByLocale != null) {
            Object caption = valuesByLocale.get(locale);
            if (caption != null) {
                value = caption;
            }
        }
        return value.toString();
    }

    /**
     * Follows the same lookup as getCaption, so description and caption always match.
     */
    public String getDescription(Object memberValue, List extractedValue, Locale locale) {
        Object value = memberValue;
        if (locale != null && valuesByLocale != null) {
            Object caption = valuesByLocale.get(locale);
            if (caption != null) {
                value = caption;
            }
        }
        return value.toString();
    }

    /**
     * The name ignores the locale and is always the unlocalized value.
     */
    public String getName(Object memberValue, List extractedValue) {
        return singleValue;
    }

    /**
     * @param  locale the locale to get the single group value of.
     * @return the single group identifier value of the specified locale.
     */
    public String getValueForLocale(Locale locale) {
        // Returns null both when nothing is mapped and when this locale is absent.
        return valuesByLocale == null ? null : (String) valuesByLocale.get(locale);
    }
}
