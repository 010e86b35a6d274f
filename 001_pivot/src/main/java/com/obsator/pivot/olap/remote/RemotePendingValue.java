package com.obsator.pivot.olap.remote;

import com.obsator.pivot.olap.data.OlapCell;

/**
 * Marks a cell value that is still being fetched from the remote model.
 */
public interface RemotePendingValue extends OlapCell {
}
