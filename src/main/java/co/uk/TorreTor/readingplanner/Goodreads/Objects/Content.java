package co.uk.TorreTor.readingplanner.Goodreads.Objects;

/**
 * A typed value of a Goodreads work, such as a count or a date part (field type of Work). Nothing
 * reads its members.
 */
public class Content {
}
