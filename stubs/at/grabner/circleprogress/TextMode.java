package at.grabner.circleprogress;

/**
 * Stand-in for CircleProgressView's TextMode (at.grabner.circleprogress): what the ring shows in
 * its middle. Only the mode the app sets is here: TEXT shows the text given to setText.
 */
public enum TextMode {
    TEXT
}
