package com.obsator.pivot.olap.metadata;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * A List optimized to store the different {@link Locale Locales} supported by
 * an Olap Server.
 */
public class LocaleList extends ArrayList {
    /**
     * Creates an empty <code>LocaleList</code>.
     */
    public LocaleList() {
		EvaluationVersion.startEvaluation();
    }

    /**
     * Creates a <code>LocaleList</code> with the content of specified
     * collection.
     */
    public LocaleList(Collection col) {
        // A null collection throws NullPointerException here, unlike DefaultOlapList, which
        // accepts null.
        super(col);
		EvaluationVersion.startEvaluation();
    }

    /**
     * Creates an <code>LocaleList</code> with one locale as its only element.
     */
    public LocaleList(Locale locale) {
        super(1);
		EvaluationVersion.startEvaluation();
        add(locale);
    }

    /**
     * Returns the locale at the specified position in this list.
     */
    public Locale getLocale(int index) {
        return (Locale) get(index);
    }

    /**
     * Returns the locale with the specified language. This method is useful in 
     * case you aren't sure on the country settings of the reference locale. 
     */
    public Locale getLocaleByLanguage(String language) {
        // Compares the language only and ignores country and variant, so "EN" finds an en_US
        // entry. The first matching locale in list order is returned, or null if none matches.
        Locale l = null;

        boolean find = false;
        int index = 0;
        int end = size();
        Locale next = null;
        while(!find && index < end) {
            next = (Locale) get(index);
            // Passing the argument through Locale lowercases it, which makes the match
            // case-insensitive.
            if(next.getLanguage().equals(new Locale(language, "").getLanguage())) {
                l = next;
                find = true;
            }
            index++;
        }

        return l;
    }
}
