package com.obsator.pivot.olap.set;

import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.OlapSelection;
import com.obsator.pivot.olap.data.OlapSet;

/**
* Set selection is a children of <code>OlapSelection</code> that returns a list of tuple objects.  The list is also called a set.  The following are examples of set selections in MDX:
* 
* <ul>
*    <li><code>[Time].[Month 2]</code></li>
*    <li><code>{[Time].[Quarter 1], [Time].[Month 1]}</code></li>
*    <li><code>{[Time].[Month 1], [Time].[Quarter 3], [User Defined].[Group 2].[Panama]}</code></li>
*    <li><code>{EXCEPT([Time].[Month 1], [Time].[Month 2)]}</code></li>
* </ul>
*/
public interface SetSelection extends OlapSelection {
	/**
	* Resolves the set selection using specified connection object.
	* @param connection A connection to an OLAP data store.
	* @return A resolved OLAP set object.
	* @throws com.obsator.pivot.olap.data.DataSourceException A data source exception is thrown if an error occurs.
	*/
	public OlapSet resolveSet(Connection connection) throws DataSourceException;
}
