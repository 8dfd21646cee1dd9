package com.selsario.skywalk.common.util;

import java.util.Objects;

/**
 * Three values held together: a Pair with a third value, so code reading only the first two may
 * take it as a Pair. Equal when all three values are equal.
 */
public class Triplet<F, S, T> extends Pair<F, S> {

	private static final long serialVersionUID = 1L;

	private T third;

	public Triplet() {}

	public Triplet(F first, S second, T third) {
		super(first, second);
		this.third = third;
	}

	public T getThird() {
		return third;
	}

	public void setThird(T third) {
		this.third = third;
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && Objects.equals(third, ((Triplet<?, ?, ?>) obj).third);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(third);
	}

	@Override
	public String toString() {
		return "(" + getFirst() + ", " + getSecond() + ", " + third + ")";
	}
}
