/*
 * Accumulates readings of one named measure, keeping the latest value, the minimum, the maximum, a
 * running total and the count.
 */
package com.sap.security.saml2.commons.monitoring;

public class Monitor {

	String name;
	long min;
	long max;
	double total;
	long count;
	long current;
	
	public Monitor(String name) {
		this.name = name;
	}

	public long getMinValue() {
		return min;
	}

	public long getMaxValue() {
		return max;
	}

	public double getAverageValue() {
		// With no readings, the total 0.0 divided by a count of 0 gives NaN.
		return getTotal()/count;
	}
	
	public void addReading(long value) {
		current = value;
		// The first reading seeds min and max so that the zero defaults never count as a value.
		if (count == 0) {
			max = value;
			min = value;
			total = value;
			count = 1;
		} else {
			total += value;
			if (value < min)
				min = value;
			if (value > max)
				max = value;
			
			count++;
		}
	}

	public long getCount() {
		return count;
	}

	public String getName() {
		return name;
	}

	public double getTotal() {
		return total;
	}
}
