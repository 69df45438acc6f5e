/*
 * Data-free marker event; receivers react to its type alone.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public final class UpdateCredentialsEvent implements Event {

}
