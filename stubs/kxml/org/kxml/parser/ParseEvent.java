/*
 * Stand-in for kXML 1's org.kxml.parser.ParseEvent, which no registry here serves: one event read by
 * the stand-in XmlParser, with only the members that BackgroundService.parse calls.
 */
package org.kxml.parser;

/**
 * Holds one event's type code, tag name and text, fixed when created.
 */
public class ParseEvent {

	private final int type;
	private final String name;
	private final String text;

	ParseEvent(int type, String name, String text) {
		this.type = type;
		this.name = name;
		this.text = text;
	}

	/** 64 for a start tag, 16 for an end tag, 128 for text, 8 for the end of the document. */
	public int getType() {
		return type;
	}

	/** The tag name, or null for text. */
	public String getName() {
		return name;
	}

	/** The text, or null for a tag. */
	public String getText() {
		return text;
	}
}
