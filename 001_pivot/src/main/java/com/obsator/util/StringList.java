package com.obsator.util;

import java.util.ArrayList;

/**
 * List of strings.
 */
public class StringList extends ArrayList<String> {
}
