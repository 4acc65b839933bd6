/*
 * Turns a Directions response into a list of Route objects, each holding its legs and each leg its
 * steps, in the order of the JSON arrays. Every step needs start_location, end_location, polyline,
 * distance and duration, or parse throws JSONException; only html_instructions may be absent.
 */
package ixsaza.ticoviajes.maps;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads a Google Directions JSON response into its routes, legs and steps. */
public class Directions {

    Context context;

    public Directions(Context context) {
        this.context = context;
    }

    public List<Route> parse(String json) throws JSONException {
        List<Route> routes = new ArrayList<>();
        JSONArray jsonRoutes = new JSONObject(json).getJSONArray("routes");
        for (int r = 0; r < jsonRoutes.length(); r++) {
            Route route = new Route();
            JSONArray jsonLegs = jsonRoutes.getJSONObject(r).getJSONArray("legs");
            for (int l = 0; l < jsonLegs.length(); l++) {
                Leg leg = new Leg();
                JSONArray jsonSteps = jsonLegs.getJSONObject(l).getJSONArray("steps");
                for (int s = 0; s < jsonSteps.length(); s++) {
                    JSONObject jsonStep = jsonSteps.getJSONObject(s);
                    Step step = new Step(location(jsonStep.getJSONObject("start_location")),
                            location(jsonStep.getJSONObject("end_location")),
                            decodePolyline(jsonStep.getJSONObject("polyline").getString("points")));
                    step.distanceText = jsonStep.getJSONObject("distance").getString("text");
                    step.durationText = jsonStep.getJSONObject("duration").getString("text");
                    // optString yields an empty string when the key is missing.
                    step.html_instructions = jsonStep.optString("html_instructions");
                    leg.getSteps().add(step);
                }
                route.getLegs().add(leg);
            }
            routes.add(route);
        }
        return routes;
    }

    private LatLng location(JSONObject json) throws JSONException {
        return new LatLng(json.getDouble("lat"), json.getDouble("lng"));
    }

    /**
     * Google's encoded polyline format: each coordinate is the difference from the previous one
     * in 1e-5 degrees, zig-zag signed, written in 5-bit groups from the low end, each group plus
     * 63 as a character, with 0x20 set on every group but the last.
     */
    private List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int i = 0; i < 2; i++) {
                int shift = 0, result = 0, group;
                do {
                    // Each character carries five bits plus a continuation flag. For example, "_@"
                    // reads groups 32 then 1, giving result 0 | 1 << 5 = 32. A string that ends
                    // inside a group throws StringIndexOutOfBoundsException from charAt.
                    group = encoded.charAt(index++) - 63;
                    result |= (group & 0x1f) << shift;
                    shift += 5;
                } while (group >= 0x20);
                // The low bit is the sign: result 32 gives 16, while result 3 gives ~1 = -2.
                delta[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            // lat and lng are running totals in 1e-5 degrees, so "A@" from the origin decodes to
            // deltas +1 and -1 and the point (0.00001, -0.00001).
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
