/*
 * Carries a message's content type as the decimal string of a MessageContentType ordinal, plus a
 * free-text description; getMessageContentType turns the string back into the constant.
 */
package com.quanebex.androidclient.chat.extension;

import com.quanebex.androidclient.chat.extension.MessageContentTypeProvider.MessageContentType;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Packet extension carrying a message's content type (its ordinal) and description.
 */
public final class MessageContentTypeExtention implements PacketExtension {
	public static final String ELEMENT_NAME = "content";
	public static final String NAMESPACE = "urn:quanebex:content-type";

	private final String contentType;
	private final String description;

	public MessageContentTypeExtention(String contentType, String description) {
		this.contentType = contentType;
		this.description = description;
	}

	public MessageContentType getMessageContentType() {
		// Example: "1" gives IMAGE. A string that is not a number, or is outside the enum's range,
		// throws.
		return MessageContentType.values()[Integer.parseInt(contentType)];
	}

	public String getDescription() {
		return description;
	}

	public String getElementName() {
		return ELEMENT_NAME;
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		// Only the description is escaped; the type goes in as given, for instance type="6" for a
		// location.
		return "<" + ELEMENT_NAME + " xmlns=\"" + NAMESPACE + "\" type=\"" + contentType + "\">"
				+ StringUtils.escapeForXML(description) + "</" + ELEMENT_NAME + ">";
	}
}
