/*
 * Turns a tuple selection made on a provider's node into a set selection, either as resolved or as
 * its complement.
 */
package com.obsator.pivot.olap;

import com.obsator.pivot.olap.set.SetSelection;
import com.obsator.pivot.olap.tuple.TupleSelection;

interface OlapSetSelectionResolver {
    SetSelection resolveSelection2(OlapSelectionProvider provider, Object object, TupleSelection tupleSelection);
    SetSelection resolveComplement(OlapSelectionProvider provider, Object object, TupleSelection tupleSelection);
}
