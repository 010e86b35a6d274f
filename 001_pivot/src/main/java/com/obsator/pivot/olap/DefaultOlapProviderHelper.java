/*
 * Package-private class that declares no fields or methods.
 */
package com.obsator.pivot.olap;

class DefaultOlapProviderHelper
{
}
