package co.uk.TorreTor.readingplanner.GoogleBooks;

/**
 * A price within an Offer: the amount in millionths of the currency unit and the currency code.
 * Nothing reads it, so it has no accessors.
 */
public class Price {
    long amountInMicros;
    String currencyCode;
}
