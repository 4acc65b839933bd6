package ixsaza.ticoviajes.maps;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/** One step of a leg: where it starts and ends, and the points of its polyline. */
public class Step extends Direction {
	private static final long serialVersionUID = 1L;
	private final LatLng startLocation;
	private final LatLng endLocation;
	private final List<LatLng> points;

	/**
	 * points holds only this step's decoded polyline, kept as the list passed in; start and end
	 * are not part of it.
	 */
	public Step(LatLng startLocation, LatLng endLocation, List<LatLng> points) {
		this.startLocation = startLocation;
		this.endLocation = endLocation;
		this.points = points;
	}

	public LatLng getStartLocation() {
		return startLocation;
	}

	public LatLng getEndLocation() {
		return endLocation;
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
