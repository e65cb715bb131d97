/*
 * Builds Parse queries on the "Brewguide" and "BrewguideUser" classes without running them.
 * Callers execute the returned query themselves.
 */
package co.priveza.android.brewguide.util;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class ParseQueryHelper {


    /**
     * Rows that belong to userID or are public, combined with OR. The deleted and uuid constraints
     * set on the combined query then apply to both branches. Results are sorted newest update
     * first.
     */
    public static ParseQuery createDataRequestQuery(String userID) {
        ParseQuery<ParseObject> userQuery = new ParseQuery<>("Brewguide").whereEqualTo("userID", userID);
        ParseQuery<ParseObject> publicQuery = new ParseQuery<>("Brewguide").whereEqualTo("isPublic", true);

        List<ParseQuery<ParseObject>> queries = new ArrayList<>();
        queries.add(userQuery);
        queries.add(publicQuery);
        ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
        mainQuery.whereEqualTo("isDeleted", false);
        mainQuery.whereNotEqualTo("uuid", null);
        mainQuery.orderByDescending("updatedAt");
        return mainQuery;
    }

    /**
     * Matches on uuid alone. Unlike the other Brewguide queries, it does not exclude rows flagged
     * isDeleted.
     */
    public static ParseQuery createOneDataRequestQuery(String uuid) {
        ParseQuery<ParseObject> query = new ParseQuery<>("Brewguide").whereEqualTo("uuid", uuid);
        return query;
    }

    /**
     * All BrewguideUser rows, newest update first.
     */
    public static ParseQuery createBrewguideUserRequestQuery() {
        ParseQuery<ParseObject> query = new ParseQuery<>("BrewguideUser");
        query.orderByDescending("updatedAt");
        return query;
    }

    /**
     * recommended must be set and nonzero; rows must not be deleted and must have a uuid. Newest
     * update first.
     */
    public static ParseQuery createRecommendedBrewsRequestQuery() {
        ParseQuery<ParseObject> query = new ParseQuery<>("Brewguide")
                .whereNotEqualTo("recommended", 0)
                .whereNotEqualTo("recommended", null)
                .whereEqualTo("isDeleted", false)
                .whereNotEqualTo("uuid", null)
                .orderByDescending("updatedAt");

        return query;
    }

}
