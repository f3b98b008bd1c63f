/*
 * Ticks ToolFPSCounter 30 times, moves one second on, and checks that the first line it draws
 * reports 30 frames per second. A Canvas subclass catches the drawText calls, so the text is
 * checked without any bitmap.
 */
package de.brilaro.android.core.tools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;

import de.brilaro.android.core.modules.CoreModulesApp;
import de.brilaro.test.AndroidHostTest;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@Config(application = CoreModulesApp.class)
public class ToolFPSCounterTest extends AndroidHostTest
{
	@Test
	public void drawsTheTicksOfTheLastSecond()
	{
		ToolFPSCounter fps = new ToolFPSCounter(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 30; i++)
		{
			fps.tick();
		}
		// The looper clock moves a full second, so the 30 ticks are read as 30 per second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		final StringBuilder drawn = new StringBuilder();
		fps.draw(new Canvas()
		{
			@Override
			public void drawText(String text, float x, float y, Paint paint)
			{
				drawn.append(text);
			}
		});
		// The drawn text doubles as the failure message, so a failed check shows what was drawn.
		assertTrue(drawn.toString(), drawn.toString().startsWith("FPS: 30.0\n"));
	}
}
