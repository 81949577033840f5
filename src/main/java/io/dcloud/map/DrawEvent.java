package io.dcloud.map;

import com.esri.core.map.Graphic;

import java.util.EventObject;

/**
 * A drawing finished on the map; carries the drawn graphic.
 */
public class DrawEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Set once at construction; nothing here rejects null.
	 */
	private final Graphic drawGraphic;

	public DrawEvent(Object source, Graphic drawGraphic) {
		super(source);
		this.drawGraphic = drawGraphic;
	}

	public Graphic getDrawGraphic() {
		return drawGraphic;
	}
}
