package com.obsator.pivot;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Static access to the pivot resource strings. A user bundle may be set, and any key it lacks
 * falls back to the default bundle.
 */
public class PivotResourceManager {

  // Flag telling whether components should be updated
  private static boolean updateComponents = true;
  
  // Stores the resource bundle used by the PivotTable
  private static ResourceBundle resourceBundle = null;
  
  // Stores the default bundle to be used when the user-specified bundle does not include a particular entry
  private static ResourceBundle defaultBundle = ResourceBundle.getBundle("CitraPivotBundle");
  
  // Specifies the base name used to access the default properties file
  public static final String RESOURCE_NAME = "CitraPivotBundle";
  
  static {
    // Set the default bundle as the current bundle used for resources
    setResourceBundle(defaultBundle);
  } 
  
  /** Private constructor so no instances of this class will ever be created */
  private PivotResourceManager() {
    EvaluationVersion.startEvaluation();
  }
  
  /** Returns the current resource bundle */
  public static ResourceBundle getResourceBundle() {
    return resourceBundle;
  }
  
  /** Returns the string for the given key from the current bundle, falling back to the default bundle */
  public static final String getString(String key) {
	  // A key missing from both bundles throws MissingResourceException from the default bundle.
	  Object o = null;
    // The current bundle is the default one, so no fallback is needed
    if(resourceBundle == defaultBundle)
      return resourceBundle.getString(key);
    
    // Try to find a localized string
    try {
      return resourceBundle.getString(key); // Try to get the localized string
    } catch(Exception e) {
    	o = defaultBundle.getString(key);
    }
    
    // Fall back to the default bundle
    return (String) o;
  }
  
  /** Returns the update-components flag */
  public static boolean getUpdateComponents() {
    return updateComponents;
  }
  
  /** Loads the named bundle for the default locale */
  public static void setResourceBundle(String baseName) {
    resourceBundle = ResourceBundle.getBundle(baseName);
  }
  
  /** Loads the named bundle for the given locale */
  public static void setResourceBundle(String baseName, Locale locale) {
    resourceBundle = ResourceBundle.getBundle(baseName, locale);
  }
  
  /** Sets the bundle used for resources */
  public static void setResourceBundle(ResourceBundle rb) {
    resourceBundle = rb;
  }
  
  /** Sets the update-components flag */
  public static void setUpdateComponents(boolean b) {
    updateComponents = b;
  }
}
