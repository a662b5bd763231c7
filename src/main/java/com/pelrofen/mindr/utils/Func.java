/*
 * Parameterless function that produces a value of type T.
 */
package com.pelrofen.mindr.utils;

public interface Func<T> {
	public T execute();
}
