/*
 * Stand-in for kXML 1's org.kxml.parser.XmlParser, which no registry here serves. It hands the
 * parsing on to the XmlPullParser that Android ships and offers only the members that
 * BackgroundService.parse calls.
 */
package org.kxml.parser;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns events of Android's pull parser into ParseEvent objects on demand, keeping one look-ahead
 * event in next: peek fills it, read and skip consume it, and once the document ends that end
 * event repeats.
 */
public class XmlParser {

	static final int END_DOCUMENT = 8;
	static final int START_TAG = 64;
	static final int END_TAG = 16;
	static final int TEXT = 128;

	private final XmlPullParser parser = Xml.newPullParser();
	private ParseEvent next;

	public XmlParser(Reader reader) throws IOException {
		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
	}

	/** Passes blank text; the XML declaration is never reported as an event. */
	public void skip() throws IOException {
		while (peek().getType() == TEXT && peek().getText().trim().length() == 0) {
			next = null;
		}
	}

	/** Reads the next event; at the end of the document, and past it, that is an end-of-document event. */
	public ParseEvent read() throws IOException {
		ParseEvent event = peek();
		next = null;
		return event;
	}

	/** Reads the next event and fails unless it has the given type and name. */
	public ParseEvent read(int type, String namespace, String name) throws IOException {
		ParseEvent event = read();
		if (event.getType() != type || (name != null && !name.equals(event.getName()))) {
			throw new IOException("expected " + name + " but found " + event.getName() + " " + event.getText());
		}
		return event;
	}

	private ParseEvent peek() throws IOException {
		if (next == null) {
			try {
				switch (parser.getEventType() == XmlPullParser.END_DOCUMENT ? XmlPullParser.END_DOCUMENT : parser.next()) {
					case XmlPullParser.START_TAG:
						next = new ParseEvent(START_TAG, parser.getName(), null);
						break;
					case XmlPullParser.END_TAG:
						next = new ParseEvent(END_TAG, parser.getName(), null);
						break;
					case XmlPullParser.END_DOCUMENT:
						next = new ParseEvent(END_DOCUMENT, null, null);
						break;
					default:
						next = new ParseEvent(TEXT, null, parser.getText());
				}
			} catch (XmlPullParserException e) {
				throw new IOException(e.getMessage());
			}
		}
		return next;
	}
}
