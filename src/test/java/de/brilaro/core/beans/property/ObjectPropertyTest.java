/*
 * JUnit tests for the property classes, each building its own property and recording callbacks in
 * a local list. The first test covers assignment listeners and an interceptor that can drop an
 * assignment. The second covers an extended property whose change listener gets an action code and
 * optional data. It waits for the default handler before assigning, because listener registration
 * goes through that handler. The third expects an unmodifiable empty property set to refuse a put.
 */
package de.brilaro.core.beans.property;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.core.concurrent.HandlerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ObjectPropertyTest
{
	@Test
	public void assignmentNotifiesListenersUnlessIntercepted()
	{
		final List<String> seen = new ArrayList<String>();
		ObjectProperty<String> p = new ObjectProperty<String>(this, "name", "a");
		AssignedListener<Object> listener = new AssignedListener<Object>()
		{
			@Override
			public void assigned(ObservableValue<? extends Object> observable, Object oldValue, Object newValue)
			{
				seen.add(oldValue + ">" + newValue);
			}
		};
		p.addListener(listener);
		// The same listener instance is added twice, yet the expected list holds "a>b" only once,
		// so a repeated add is expected to register nothing new.
		p.addListener(listener);
		p.setValue("b");

		// The interceptor returns true only for "vetoed". The test expects that assignment to be
		// dropped with no notification, while "c" goes through.
		p.setPropertyInterceptor(new PropertyInterceptor<String>()
		{
			@Override
			public boolean onInterceptAssignEvent(ObservableValue<? extends String> observable, String oldValue, String newValue)
			{
				return "vetoed".equals(newValue);
			}
		});
		p.setValue("vetoed");
		p.setValue("c");
		assertEquals("c", p.getValue());
		// Trace: "a" to "b" records "a>b". "vetoed" is intercepted, so the value stays "b". "b" to
		// "c" records "b>c".
		assertEquals(Arrays.asList("a>b", "b>c"), seen);
	}

	@Test
	public void extendedPropertyReportsAssignAndContentChange() throws Exception
	{
		final List<String> seen = new ArrayList<String>();
		ObjectPropertyExtended<String, String> p = new ObjectPropertyExtended<String, String>("a");
		p.addListener(new ChangedListener<String, String>()
		{
			@Override
			public void changed(ChangeEvent<String, String> event)
			{
				seen.add(event.getAction() + ":" + event.getOldValue() + ">" + event.getNewValue() + ":" + event.getData());
			}
		});
		p.addListener(new DataChangedListener<String>()
		{
			@Override
			public void dataChangedListener(ObservableValue<? extends String> observable)
			{
				seen.add("data " + observable.getValue());
			}
		});
		// listeners are added on the default handler; wait until it has run them
		final CountDownLatch added = new CountDownLatch(1);
		HandlerFactory.getInstance().getDefaultHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				added.countDown();
			}
		});
		// await returns false if the posted runnable has not run within five seconds, which fails
		// the test instead of letting the assignments race the registrations.
		assertTrue(added.await(5, SECONDS));

		p.setValue("b");
		p.notifyDataChanged("rows");
		// Action 1 is the assignment, with null data. Action 2 is notifyDataChanged, with old and
		// new both "b" and the data "rows". The DataChangedListener entry is expected after the
		// ChangedListener's entry for the same data change.
		assertEquals(Arrays.asList("1:a>b:null", "2:b>b:rows", "data b"), seen);
	}

	@Test(expected = UnsupportedOperationException.class)
	public void unmodifiablePropertiesRejectAPut()
	{
		ObjectProperties props = ObjectProperties.createUnmodifiableEmpty();
		props.putProperty(ObjectProperties.createReadOnlyProperty("name", String.class, "a"));
	}
}
