/*
 * Callback that receives one value of type T and returns nothing.
 */
package com.pelrofen.mindr.utils;

public interface Action<T> {
	public void onAction(T element);
}
