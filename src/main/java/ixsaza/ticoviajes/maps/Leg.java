/*
 * Holds the steps of one leg in order; parse adds to the returned list.
 */
package ixsaza.ticoviajes.maps;

import java.util.ArrayList;
import java.util.List;

public class Leg {

    private final List<Step> steps = new ArrayList<>();

    public List<Step> getSteps() {
        return steps;
    }
}
