package com.obsator.pivot.olap.remote;

import java.util.EventListener;

/**
 * Provides notification of remote actions being performed,
 * with row/column context.
 */
public interface RemoteOlapListener extends EventListener {
	
	/**
	 * Remote data model action has started or stopped.
	 * 
	 * @param event RemoteOlapEvent
	 */
	void remoteActionPerformed(RemoteOlapEvent event);
	
}
