/*
 * Runs two transactions over one plain map. Changes stay inside their transaction, unseen by the
 * other and by the base. A rollback leaves the base untouched. A commit replaces the base content
 * with the transaction's view, and the committed transaction still shows it afterwards.
 */
package de.brilaro.core.transaction.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.brilaro.core.transaction.Transactions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

public class TransactionalMapWrapperTest
{
	@Test
	public void changesStayInTheirTransactionUntilCommit()
	{
		Map<String, Integer> base = new HashMap<String, Integer>();
		base.put("a", 1);
		base.put("b", 2);
		TransactionableMap<String, Integer> tx = Transactions.start(base);
		TransactionableMap<String, Integer> other = Transactions.start(base);

		tx.put("c", 3);
		assertEquals(Integer.valueOf(2), tx.remove("b"));
		// keySet is a snapshot: removing while iterating over it is allowed
		for (String key : tx.keySet())
			if (key.equals("a"))
				tx.remove(key);
		assertEquals(new HashSet<String>(java.util.Arrays.asList("c")), tx.keySet());
		assertFalse(tx.containsKey("b"));
		assertNull(other.get("c"));
		// Neither the put of c nor the removals of a and b have reached the base.
		assertEquals(2, base.size());

		Transactions.rollback(tx);
		assertEquals(2, base.size());

		other.clear();
		other.put("d", 4);
		Transactions.commit(other);
		// other cleared a and b before adding d, so the base ends up holding d alone.
		assertEquals(1, base.size());
		assertEquals(Integer.valueOf(4), base.get("d"));
		assertTrue(other.containsKey("d"));
	}
}
