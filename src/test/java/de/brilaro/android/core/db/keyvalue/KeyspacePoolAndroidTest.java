/*
 * Configures a keyspace under the app's private files with KeyspacePoolManagerAndroid, opens it
 * through KeyspacePoolAndroid and checks a round trip of one key. The manager is loaded before a
 * builder is created, and updateKeyspace takes the builder before the pool opens the keyspace.
 * Removing the configuration and then closing the pool deletes the keyspace directory.
 */
package de.brilaro.android.core.db.keyvalue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.KeyspacePoolTest;
import de.brilaro.test.AndroidHostTest;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class KeyspacePoolAndroidTest extends AndroidHostTest
{
	@Test
	public void poolInTheAppsPrivateFiles() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		KeyspacePoolManagerAndroid manager = new KeyspacePoolManagerAndroid(context, context.getFilesDir(), "pool.cfg");
		manager.load();
		KeyspacePropertiesBuilderAndroid builder = manager.createBuilder().setId("images").setStorageDirectoryPrivate()
				.setKeyspaceClassPersistent();
		builder.setQuotaClassLRU();
		// The screen-based quota is only checked to be positive, and only after the builder has
		// been passed to updateKeyspace.
		builder.setQuotaSizeByScreen(2);
		builder.setQuotaDirectory(new File(context.getFilesDir(), "quota_images"));
		manager.updateKeyspace(builder);
		assertTrue(builder.getQuota() > 0);

		KeyspacePoolAndroid pool = new KeyspacePoolAndroid(context, manager);
		assertEquals(context, pool.getContext());
		IKeyspace ks = pool.keyspace("images").get();
		KeyspacePoolTest.put(ks, "a", "b", true);
		assertEquals("b", KeyspacePoolTest.get(ks, "a"));
		assertTrue(new File(context.getFilesDir(), "keyspaces/images").isDirectory());
		// dropping the configuration removes the open keyspace and its files
		pool.getManager().removeKeyspace("images");
		// Waiting on the close future makes the file check below run only after the pool has
		// finished closing the removed keyspace.
		pool.close().get();
		assertFalse(new File(context.getFilesDir(), "keyspaces/images").exists());
	}
}
