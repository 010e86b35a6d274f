package com.obsator.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logs a traced operation and its elapsed time, one open trace per source.
 */
public class TraceLog {
	private static final Map started = new ConcurrentHashMap();

	public static void begin(Object source, String text) {
		started.put(source, Long.valueOf(System.currentTimeMillis()));
		System.out.println("[trace] " + text);
	}//begin

	public static void end(Object source) {
		Long start = (Long)started.remove(source);
		if (start != null)
			System.out.println("[trace] done in " + (System.currentTimeMillis() - start.longValue()) + " ms");
	}//end

}//TraceLog
