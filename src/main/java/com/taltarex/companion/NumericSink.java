package com.taltarex.companion;

/**
 * The overloads accept any numeric, text or flag value without conversion. What the boolean flags
 * mean is up to each implementation.
 */
public interface NumericSink {
	void set(int param);

	void set(float param);

	void set(double param);

	void set(float param, boolean animate);

	void set(double param, boolean animate);

	void set(long param);

	void set(long param,boolean isSeconds, boolean isTotal);

	void set(long param,boolean isSeconds);

	void set(boolean param);

	void setTotal(double param);

	void add(long param);

	void set(String val);

	void add(double param, boolean isTotal);

	void add(double val);

	void setPeak(double param);

	void add(float param, boolean isTotal);

	void add(String string);
}
