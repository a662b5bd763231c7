package com.pelrofen.mindr.net;

import org.apache.http.NameValuePair;

import java.io.Serializable;

/**
 * A form parameter that can be kept in a serialized WebMessage, as AsyncWebService does with its
 * Intents and its offline queue.
 */
public class SerializableNameValuePair implements NameValuePair, Serializable {
	private static final long serialVersionUID = 2409832411307345734L;

	private final String name;
	private final String value;

	public SerializableNameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}
}
