/*
 * Runs a Callable a given number of times and times each call in milliseconds with
 * System.currentTimeMillis. The durations are collected in a Result, which reports the minimum,
 * maximum and average.
 */
package de.brilaro.core.benchmark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The benchmark can be used to measure specific tasks.
 * 
 */
public class Benchmark {

	public static Result bench(String name, int times, Callable<?> task) {
		try {
			Result res = new Result();
			res.durations = new ArrayList<Long>(times);
			res.name = name;

			for (int i = 0; i < times; i++) {
				// Wall-clock time in milliseconds, so a task shorter than one millisecond often
				// records 0.
				long start = System.currentTimeMillis();
				task.call();
				long duration = System.currentTimeMillis() - start;
				res.durations.add(duration);
			}

			return res;
		} catch (Exception e) {
			// The first exception from the task ends the whole run; it is rethrown wrapped, and no
			// partial Result is returned.
			throw new RuntimeException(e);
		}

	}

	public static class Result {
		private List<Long> durations;
		private String name;

		/**
		 * With times 0 the list is empty, so max and min throw NoSuchElementException.
		 */
		public long getMaxDuration() {
			return Collections.max(durations);
		}

		public long getMinDuration() {
			return Collections.min(durations);
		}

		public float getAvgDuration() {
			long sum = 0;
			for (long l : durations)
				sum += l;
			// Float division: durations 3, 5 and 4 give 12 / 3 = 4.0; an empty list gives 0/0,
			// which is NaN.
			return ((float) sum) / ((float) durations.size());
		}

		@Override
		public String toString() {
			return "Result [name=" + name + ", min=" + getMinDuration() + ", max=" + getMaxDuration() + ", avg="
					+ getAvgDuration() + ", runs=" + durations.size() + "]";
		}

	}

}
