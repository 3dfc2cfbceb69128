/*
 * Maps a badge ImageView to the drawable it should show, choosing by the string in the view's tag.
 * Each known tag compares one user value against a fixed threshold, or checks a flag, and returns
 * the earned drawable or R.drawable.unknown.
 */
package co.uk.TorreTor.readingplanner.Badges;

import android.content.Context;
import android.widget.ImageView;

import co.uk.TorreTor.readingplanner.Methods.Premium;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.R;

/**
 * Holds only the static getStatus, which keeps no state between calls.
 */
public class Badge {

    public static int getStatus(Context context, User currentUser, ImageView badge) {
        // The ImageView must carry a tag, or toString on null throws NullPointerException.
        String badgeMetric = badge.getTag().toString();
        /*
        Metrics:
        - contributor
        - subscriber
        - readBooks(1-4)
        - readPages(1-4)
        - readTime(1-4)
         */
        switch (badgeMetric) {
            case "contributor":
                // Earned only when the user's contributor flag is true.
                if (currentUser.getContributor()) {
                    return R.drawable.contributor;
                } else {
                    return R.drawable.unknown;
                }
            case "subscriber":
                // Uses Premium.passivePremiumContentCheck with the given context rather than any
                // field of the user.
                if (Premium.passivePremiumContentCheck(context)) {
                    return R.drawable.subscriber;
                } else {
                    return R.drawable.unknown;
                }
            case "readBooks1":
                // The readBooks tiers count stored book instances against 10, 50, 100 and 500.
                // Example: with 60 instances, readBooks1 and readBooks2 show their images, and
                // readBooks3 and readBooks4 show unknown.
                if (currentUser.getBookInstances().size() >= 10) {
                    return R.drawable.readbooks1;
                } else {
                    return R.drawable.unknown;
                }
            case "readBooks2":
                if (currentUser.getBookInstances().size() >= 50) {
                    return R.drawable.readbooks2;
                } else {
                    return R.drawable.unknown;
                }
            case "readBooks3":
                if (currentUser.getBookInstances().size() >= 100) {
                    return R.drawable.readbooks3;
                } else {
                    return R.drawable.unknown;
                }
            case "readBooks4":
                if (currentUser.getBookInstances().size() >= 500) {
                    return R.drawable.readbooks4;
                } else {
                    return R.drawable.unknown;
                }
            case "readPages1":
                // The readPages tiers compare getUserExperience against 1000, 5000, 10000 and
                // 50000, with each bound inclusive.
                if (currentUser.getUserExperience() >= 1000) {
                    return R.drawable.readpages1;
                } else {
                    return R.drawable.unknown;
                }
            case "readPages2":
                if (currentUser.getUserExperience() >= 5000) {
                    return R.drawable.readpages2;
                } else {
                    return R.drawable.unknown;
                }
            case "readPages3":
                if (currentUser.getUserExperience() >= 10000) {
                    return R.drawable.readpages3;
                } else {
                    return R.drawable.unknown;
                }
            case "readPages4":
                if (currentUser.getUserExperience() >= 50000) {
                    return R.drawable.readpages4;
                } else {
                    return R.drawable.unknown;
                }
            case "readTime1":
                // The readTime tiers compare getReadingStreak against 7, 30, 182 and 365, so a
                // streak of exactly 30 earns readTime2 but not readTime3.
                if (currentUser.getReadingStreak() >= 7) {
                    return R.drawable.readtime1;
                } else {
                    return R.drawable.unknown;
                }
            case "readTime2":
                if (currentUser.getReadingStreak() >= 30) {
                    return R.drawable.readtime2;
                } else {
                    return R.drawable.unknown;
                }
            case "readTime3":
                if (currentUser.getReadingStreak() >= 182) {
                    return R.drawable.readtime3;
                } else {
                    return R.drawable.unknown;
                }
            case "readTime4":
                if (currentUser.getReadingStreak() >= 365) {
                    return R.drawable.readtime4;
                } else {
                    return R.drawable.unknown;
                }
            // An unknown tag, such as a misspelled metric, falls back to the unknown drawable
            // instead of throwing.
            default:
                return R.drawable.unknown;
        }
    }
}
