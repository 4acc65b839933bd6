/*
 * Serializable holder of three public strings: distance text, duration text and HTML instructions.
 */
package ixsaza.ticoviajes.maps;

import java.io.Serializable;

public class Direction implements Serializable {
	private static final long serialVersionUID = -4198690398884769235L;
	public String distanceText;
	public String durationText;
	public String html_instructions;
}
