/*
 * Callback contract for receiving draw events through handleDrawEvent, typed as a standard
 * EventListener.
 */
package io.dcloud.map;

import java.util.EventListener;

public interface DrawEventListener extends EventListener {
	public void handleDrawEvent(DrawEvent event);
}
