// Stand-in for Google Places (Google's place search server, not reachable here): how the search shows.
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode { OVERLAY }
