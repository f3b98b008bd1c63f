/*
 * Implementers add their own entries into a map the caller supplies.
 */
package de.brilaro.core.log;

import java.util.Map;

/**
 * Adds key/value pairs describing its state, e.g. for a crash report.
 */
public interface IDebugInformationProvider {
	void pullDebugInformation(Map<String, String> map);
}
