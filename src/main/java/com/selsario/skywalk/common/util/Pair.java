/*
 * Holds two nullable values with equality and hashing based on both, so that Triplet can extend it
 * with a third.
 */
package com.selsario.skywalk.common.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values held together; equal when both values are equal, so it serves as a map key.
 */
public class Pair<F, S> implements Serializable {

	private static final long serialVersionUID = 1L;

	private F first;
	private S second;

	/**
	 * Leaves both values null until the setters are called.
	 */
	public Pair() {}

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public void setFirst(F first) {
		this.first = first;
	}

	public S getSecond() {
		return second;
	}

	public void setSecond(S second) {
		this.second = second;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The exact class check means a Pair never equals a Triplet, which keeps equals symmetric
		// with Triplet.equals.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		// Both values are mutable, so changing a pair that is used as a map key changes its hash
		// and loses the entry.
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
