/*
 * Checks that a Build survives a round trip through its debug information. The map is copied key
 * by key into a JSONObject, its text is parsed by the Build string constructor, and the rebuilt
 * object must match in map, build time, target and version name. Target.fromString accepts only
 * the prefixed form.
 */
package de.brilaro.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.brilaro.core.json.JSONObject;

import java.util.Map;

import org.junit.Test;

public class BuildTest
{
	@Test
	public void debugInformationReadsBackAsBuild() throws Exception
	{
		Build build = new Build("app.id", "17", "host", "2024-03-05T14:30+0100", "repo", "main", "abc123",
				Build.Target.PREVIEW, "2.1.0");
		JSONObject json = new JSONObject();
		for (Map.Entry<String, String> e : build.getDebugInformation().entrySet()) {
			json.put(e.getKey(), e.getValue());
		}

		// The constructor that takes a string reads the JSON text that the debug map was turned
		// into.
		Build back = new Build(json.toString());
		assertEquals(build.getDebugInformation(), back.getDebugInformation());
		assertEquals(build.getBuildTime(), back.getBuildTime());
		assertEquals(Build.Target.PREVIEW, back.getTarget());
		assertEquals("2.1.0", back.getVersionName());
	}

	@Test
	public void targetNeedsItsPrefix()
	{
		assertEquals(Build.Target.RELEASE, Build.Target.fromString("Target.release"));
		try {
			// The bare enum name without the "Target." prefix must throw.
			Build.Target.fromString("RELEASE");
			fail("a target without its prefix must be rejected");
		} catch (RuntimeException expected) {
		}
	}
}
