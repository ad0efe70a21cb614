package com.Dallavan.Utils;

/**
 * A pair of values that a call fills in for its caller, e.g. getBestIp's ip and port.
 */
public class Pair<F, S> {
	public F first;
	public S second;

	public Pair() {
	}
}
