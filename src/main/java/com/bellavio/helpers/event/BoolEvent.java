/*
 * Event for boolean handlers, adding nothing over BaseEvent.
 */
package com.bellavio.helpers.event;

import com.bellavio.helpers.BoolConsumer;

public class BoolEvent extends BaseEvent<BoolConsumer>
{
	BoolEvent(BoolEventSource source) { super(source); }
}
