/*
 * Feeds Directions.parse a hand-written directions answer with one route, one leg and two steps.
 * It checks the first step's start and end points, its distance, duration and instruction text,
 * and the three points decoded from its polyline. The second step has an empty polyline string and
 * must yield no points instead of failing.
 */
package ixsaza.ticoviajes.maps;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {

    /**
     * Coordinates are compared within 1e-9 because parsed and decoded values are floating-point
     * doubles.
     */
    private static void assertPunto(double lat, double lng, LatLng punto) {
        assertEquals(lat, punto.latitude, 1e-9);
        assertEquals(lng, punto.longitude, 1e-9);
    }

    @Test
    public void parsesEachStepAndDecodesItsPolyline() throws Exception {
        // The example of Google's encoded polyline format: (38.5, -120.2), (40.7, -120.95), (43.252, -126.453).
        String json = "{\"routes\":[{\"legs\":[{\"distance\":{\"text\":\"1,120 km\"},\"duration\":{\"text\":\"11 hours\"},\"steps\":["
                + "{\"start_location\":{\"lat\":38.5,\"lng\":-120.2},\"end_location\":{\"lat\":43.252,\"lng\":-126.453},"
                + "\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"},\"distance\":{\"text\":\"1,120 km\"},"
                + "\"duration\":{\"text\":\"11 hours\"},\"html_instructions\":\"Head <b>north</b>\"},"
                + "{\"start_location\":{\"lat\":43.252,\"lng\":-126.453},\"end_location\":{\"lat\":43.252,\"lng\":-126.453},"
                + "\"polyline\":{\"points\":\"\"},\"distance\":{\"text\":\"1 m\"},\"duration\":{\"text\":\"1 min\"}}]}]}]}";

        // Directions is built with the Robolectric application as its Context.
        List<Route> routes = new Directions(RuntimeEnvironment.getApplication()).parse(json);

        assertEquals(1, routes.size());
        List<Step> steps = routes.get(0).getLegs().get(0).getSteps();
        assertEquals(2, steps.size());
        Step step = steps.get(0);
        assertPunto(38.5, -120.2, step.getStartLocation());
        assertPunto(43.252, -126.453, step.getEndLocation());
        // The encoded string decodes to three points; the first equals the step's start and the
        // last equals its end.
        assertEquals(3, step.getPoints().size());
        assertPunto(38.5, -120.2, step.getPoints().get(0));
        assertPunto(40.7, -120.95, step.getPoints().get(1));
        assertPunto(43.252, -126.453, step.getPoints().get(2));
        assertEquals("1,120 km", step.distanceText);
        assertEquals("11 hours", step.durationText);
        assertEquals("Head <b>north</b>", step.html_instructions);
        // An empty encoded polyline gives an empty point list.
        assertEquals(0, steps.get(1).getPoints().size());
    }
}
