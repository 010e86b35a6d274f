/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.obsator.pivot.table;

class ResolverAccessTag {

}
