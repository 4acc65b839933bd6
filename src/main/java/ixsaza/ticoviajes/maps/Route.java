/*
 * Holds the legs of one route; Directions.parse fills the returned list directly.
 */
package ixsaza.ticoviajes.maps;

import java.util.ArrayList;
import java.util.List;

public class Route {

    private final List<Leg> legs = new ArrayList<>();

    public List<Leg> getLegs() {
        return legs;
    }
}
