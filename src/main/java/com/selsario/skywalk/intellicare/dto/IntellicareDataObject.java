/*
 * Lets an object fill its own fields from a source object of type T.
 */
package com.selsario.skywalk.intellicare.dto;

public interface IntellicareDataObject<T> {
	void copyContents(T obj);
}
