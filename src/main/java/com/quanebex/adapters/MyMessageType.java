/*
 * Direction of a message; its ordinal is stored as message_type and last_message_direction.
 */
package com.quanebex.adapters;

public enum MyMessageType {
	INCOMING_MSG,
	OUTGOING_MSG
}
