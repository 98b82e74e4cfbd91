package com.ly.a07.core;

/**
 * Data that SaveStore keeps under a key as one string.
 */
public interface Savable {
	String serialize();
	void deserialize(String data);
}
