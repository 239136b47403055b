/*
 * Carries a location message's latitude and longitude as strings. Smack takes the element name and
 * namespace from the getters and the XML from toXML, and SmackableImp reads the two values back to
 * store them.
 */
package com.quanebex.androidclient.chat.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Packet extension carrying the coordinates of a location message.
 */
public final class LocationDetails implements PacketExtension {
	public static final String ELEMENT_NAME = "location";
	public static final String NAMESPACE = "urn:quanebex:location";

	private final String latitude;
	private final String longitude;

	public LocationDetails(String latitude, String longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getElementName() {
		return ELEMENT_NAME;
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		// Both values are XML-escaped. Example: latitude 12.5 and longitude 77.1 give <location
		// xmlns="urn:quanebex:location" lat="12.5" long="77.1"/>.
		return "<" + ELEMENT_NAME + " xmlns=\"" + NAMESPACE + "\" lat=\"" + StringUtils.escapeForXML(latitude)
				+ "\" long=\"" + StringUtils.escapeForXML(longitude) + "\"/>";
	}
}
