package co.uk.TorreTor.readingplanner.Goodreads.Objects;

/**
 * The best book of a Goodreads work (field type of Work). Nothing reads its members.
 */
public class Book {
}
