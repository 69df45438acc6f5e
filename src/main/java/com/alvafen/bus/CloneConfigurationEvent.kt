/*
 * Plain event object that pairs a controller with a boolean selection flag and holds no logic of
 * its own.
 */
package com.alvafen.bus

import com.alvafen.domain.Controller
import com.alvafen.event.Event

class CloneConfigurationEvent(val controller: Controller, val isSelected: Boolean) : Event
