package co.uk.TorreTor.readingplanner.Goodreads.Objects;

/**
 * Results part of a Goodreads search (field type of search). Nothing reads its members.
 */
public class Results {
}
