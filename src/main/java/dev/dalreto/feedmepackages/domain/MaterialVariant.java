package dev.dalreto.feedmepackages.domain;

/** A material with a stack size. */
public interface MaterialVariant {
	/**
	 * batchLimit throws ArithmeticException if nine stacks overflow an int.
	 */
	int stackSize();

	/** Batches are limited to nine stacks. */
	default int batchLimit() { return Math.multiplyExact(9, stackSize()); }
}
