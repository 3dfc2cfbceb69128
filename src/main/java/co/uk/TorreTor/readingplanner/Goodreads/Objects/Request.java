package co.uk.TorreTor.readingplanner.Goodreads.Objects;

/**
 * Request part of a Goodreads reply (field type of GoodreadsResponse). Nothing reads its members.
 */
public class Request {
}
