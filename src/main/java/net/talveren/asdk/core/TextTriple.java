package net.talveren.asdk.core;

/**
 * Data class used to hold a three valued text "triple".
 */
public class TextTriple {
	public String first;
	public String second;
	public String third;
}
