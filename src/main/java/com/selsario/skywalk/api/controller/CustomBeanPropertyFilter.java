package com.selsario.skywalk.api.controller;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.selsario.skywalk.api.controller.annotations.AvailableSince;
import com.selsario.skywalk.api.controller.annotations.Exclude;
import com.selsario.skywalk.api.controller.annotations.OutdatedFrom;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
A custom implementation of the SimpleBeanPropertyFilter class. It compares the Public API annotation values
on the serialized entity's fields with the API version of the caller.
This ensures that only the properties valid for the caller's API version are returned.
In other words, this allows BACKWARD and FORWARD compatibility on API versions.
 * 
 *
 */

class CustomBeanPropertyFilter extends SimpleBeanPropertyFilter {
/*
 * The payload is filtered to send only the data expected by the caller's API version.
 * For e.g., if the caller version is "1.0", the below filter will ensure that the payload is 1.0 compatible,
 * while callers of newer versions receive the properties available in their version.
 */

	private final String callerVersion; //e.g. "1.0"
	/**
	 * Maps a version string to its release position; the filter compares these integers, never the
	 * version strings, so a higher index must mean a later release.
	 */
	private final HashMap<String, Integer> versionReleaseIndexMap;

	
	public CustomBeanPropertyFilter(String callerVersion, HashMap<String, Integer> versionReleaseIndexMap) {
		super();
		this.callerVersion = callerVersion;
		this.versionReleaseIndexMap = versionReleaseIndexMap;
	}

	@Override	
	public void serializeAsField
	(Object pojo, JsonGenerator jgen, SerializerProvider provider, PropertyWriter writer)
			throws Exception 
	{
		if (include(writer)) {
			String fieldName = writer.getMember() instanceof AnnotatedField
					? writer.getMember().getName() : writer.getName(); //e.g. name or afid
			// The field is looked up in the pojo's class and its superclasses; a property with no
			// backing field carries no version annotations and is written as is.
			Field declaredField = findField(pojo.getClass(), fieldName);
			if (declaredField == null) {
				super.serializeAsField(pojo, jgen, provider, writer);
				return;
			}

			// The checks run in this order, and any one that matches skips the property so nothing
			// is written for it.
			if (propertyNewerThanCallerAPIVersion(declaredField))
				return;

			if (propertyOutdatedBeforeCallerAPIVersion(declaredField))
				return;

			if (propertyExcluded(declaredField))
				return;

			//if @AvailableSince > caller API version OR @OutdatedFrom <= caller API version OR @Exclude, do not render the property

			super.serializeAsField(pojo, jgen, provider, writer);
		}
	}

	@Override
	protected boolean include(PropertyWriter writer) {
		return super.include(writer);
	}

	@Override
	protected boolean include(BeanPropertyWriter writer) {
		return super.include(writer);
	}

	private boolean propertyNewerThanCallerAPIVersion(Field field) {
		AvailableSince annotation = field.getDeclaredAnnotation(AvailableSince.class);
		if(annotation != null) {
			String value = annotation.value();
			Integer propertyAPIVersionIndex = versionReleaseIndexMap.get(value);
			Integer callerAPIVersionIndex = versionReleaseIndexMap.get(this.callerVersion);
			// Both versions must be keys in the map; a missing one yields null and unboxing throws
			// NullPointerException.
			return propertyAPIVersionIndex > callerAPIVersionIndex;
		}
		return false;
	}

	private boolean propertyOutdatedBeforeCallerAPIVersion(Field field) {
		OutdatedFrom annotation = field.getDeclaredAnnotation(OutdatedFrom.class);
		if(annotation != null) {
			String value = annotation.value();
			Integer propertyAPIVersionIndex = versionReleaseIndexMap.get(value);
			Integer callerAPIVersionIndex = versionReleaseIndexMap.get(this.callerVersion);
			// Outdating is inclusive: with 1.0→0 and 1.1→1, @OutdatedFrom("1.1") hides the field
			// from 1.1 callers but not from 1.0 callers.
			return propertyAPIVersionIndex <= callerAPIVersionIndex;
		}
		return false;
	}

	private static Field findField(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// keep searching the superclass
			}
		}
		return null;
	}

	private boolean propertyExcluded(Field field) {
		// Only the presence of @Exclude counts; its value is ignored and the field is hidden for
		// every caller version.
		Exclude annotation = field.getAnnotation(Exclude.class);
		return annotation != null;
	}

}
