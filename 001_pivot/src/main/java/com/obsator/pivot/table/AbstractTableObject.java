/*
 * Holds the name, id, caption and description shared by the table-backed OLAP metadata objects,
 * plus optional per-locale caption and description overrides. Constructors either copy the four
 * values from another OlapObject or take them directly, with the shorter forms filling caption and
 * description from the name or caption. The locale maps are created on first set, and the
 * locale-aware getters fall back to the plain value when no override is stored.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractTableObject implements OlapObject{
	protected String name;
	protected String id;
	protected String description;
	protected String caption;
	private Map localeCaptions;
	private Map localeDescriptions;
	
	/**
	 * Copy form takes the values as the parent reports them, without null checks, and starts with
	 * no locale maps, so localized text is not carried over.
	 */
	AbstractTableObject(OlapObject parent) {
		this.name = parent.getName();
		this.id = parent.getID();
		this.description = parent.getDescription();
		this.caption = parent.getCaption();
	}
	
	protected AbstractTableObject(String name) {
		this(name, null, name, name);
	}
	
	protected AbstractTableObject(String name, String id) {
		this(name, id, name, name);
	}
	
	protected AbstractTableObject(String name, String id, String caption) {
		this(name, id, caption, caption);
	}
	
	/**
	 * Name must be non-null and id may stay null; for example ("Sales", null, null, null) gives
	 * caption "Sales" and description "".
	 */
	protected AbstractTableObject(String name, String id, String caption, String description) {
		EvaluationVersion.startEvaluation();
		if(name == null)
			throw new IllegalArgumentException("name cannot be null.");
		if(caption == null)
			caption = name;
		
		if(description == null)
			description = "";
			
		this.name = name;
		this.id = id;
		this.description = description;
		this.caption = caption;				
	}
	
	public String getCaption() {
		return this.caption;
	}
	
	/**
	 * Lookup uses exactly this Locale as the key, so an override stored for Locale.GERMANY is not
	 * found for Locale.GERMAN, which falls back to caption.
	 */
	public String getCaption(Locale lc) {
		String s = caption;
		if(lc != null && localeCaptions != null) {
			String v = (String)localeCaptions.get(lc);
			if(v != null)
				s = v;
		}
			
		return s;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public String getDescription(Locale lc) {
		String s = description;
		if(lc != null && localeDescriptions != null) {
			String v = (String)localeDescriptions.get(lc);
			if(v != null)
				s = v;
		}
			
		return s;
	}
	
	public String getID() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setCaption(String caption) {
		this.caption = caption;		
	}
	
	/**
	 * A null caption stored for a locale makes getCaption(Locale) fall back to the default
	 * caption.
	 */
	public void setCaption(Locale lc, String caption) {
		if(localeCaptions == null)
			localeCaptions = new HashMap();
		localeCaptions.put(lc, caption);
	}
	
	public void setDescription(String description) {
		this.description = description;		
	}
	
	public void setDescription(Locale lc, String description) {
		if(localeDescriptions == null)
			localeDescriptions = new HashMap();
		localeDescriptions.put(lc, description);
	}	
	
	void setID(String id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String toString() {
		return this.name;
	}
	
}
