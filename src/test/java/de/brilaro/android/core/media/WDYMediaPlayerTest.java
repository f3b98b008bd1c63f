/*
 * Checks that WDYMediaPlayer creates a player for a resource id, reports the duration the player
 * gives and tracks its playing state across start and stop. Because the media info provider makes
 * any source last 1200 ms, the resource passed in can be a drawable, and the asserted duration is
 * exactly 1200.
 */
package de.brilaro.android.core.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brilaro.plantiety.R;
import de.brilaro.test.AndroidHostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class WDYMediaPlayerTest extends AndroidHostTest
{
	@Test
	public void playsAResource()
	{
		// the host decodes no sound: every source it is given plays for 1.2 s
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1200, 0));
		WDYMediaPlayer player = new WDYMediaPlayer(RuntimeEnvironment.getApplication(), R.drawable.drawer_shadow);
		assertTrue(player.create());
		assertEquals(1200, player.getDuration());
		player.start();
		assertTrue(player.isPlaying());
		player.stop();
		assertFalse(player.isPlaying());
		player.release();
	}
}
