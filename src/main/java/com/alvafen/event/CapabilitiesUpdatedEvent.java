/*
 * Carries no data; subscribers react only to its type.
 */
package com.alvafen.event;

public class CapabilitiesUpdatedEvent implements Event {
}
