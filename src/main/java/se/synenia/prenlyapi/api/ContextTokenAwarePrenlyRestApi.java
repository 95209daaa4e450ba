/*
 * Retrofit interface with read-only GET endpoints for titles, templates, issue lists, articles,
 * issue metadata and interstitial ads, each returning an RxJava Observable. Path parameters are
 * put into the URL and query parameters are appended to it. List-valued parameters are passed as
 * CommaSeparatedList, each sent as one query value. Retrofit leaves a query parameter out when its
 * value is null, so the boxed parameters are optional and the primitive ones are always sent.
 */
package se.synenia.prenlyapi.api;

import se.synenia.prenlyapi.api.model.AvailableTitlesListResponseTO;
import se.synenia.prenlyapi.api.model.GetArticleTO;
import se.synenia.prenlyapi.api.model.InterstitialAdsResponseTO;
import se.synenia.prenlyapi.api.model.IssueListTO;
import se.synenia.prenlyapi.api.model.IssueMetaDataResponseTO;
import se.synenia.prenlyapi.api.model.TemplateResponseTO;
import se.synenia.prenlyapi.api.model.request.CommaSeparatedList;
import se.synenia.prenlyapi.api.model.request.Duration;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import io.reactivex.rxjava3.core.Observable;

public interface ContextTokenAwarePrenlyRestApi {
    /**
     * A null preferredTitleId leaves the query parameter out.
     */
    @GET("titles")
    Observable<AvailableTitlesListResponseTO> getTitles(
            @Query("user_preferred_title_id") Integer preferredTitleId
    );

    /**
     * All requested template names go in one template_names value.
     */
    @GET("titles/{titleId}/templates")
    Observable<TemplateResponseTO> getTemplate(
            @Path("titleId") int titleId,
            @Query("template_names") CommaSeparatedList<String> names
    );

    /**
     * Takes a count limit. getIssues below takes explicit issue ids instead.
     */
    @GET("titles/{titleId}/issues/latest")
    Observable<IssueListTO> getLatestIssues(
            @Path("titleId") int titleId,
            @Query("limit") int limit
    );

    @GET("titles/{titleId}/issues")
    Observable<IssueListTO> getIssues(
            @Path("titleId") int titleId,
            @Query("issue_ids") CommaSeparatedList<String> issueIds
    );

    /**
     * Takes a list of Duration offsets instead of ids or a limit.
     */
    @GET("titles/{titleId}/issues/backflashes")
    Observable<IssueListTO> getHistoricalIssues(
            @Path("titleId") int titleId,
            @Query("duration_offsets") CommaSeparatedList<Duration> offsets
    );

    /**
     * Limit, offset and the two date strings are all nullable and left out when null; the date
     * format is not set here.
     */
    @GET("issues/collection")
    Observable<IssueListTO> getIssueCollection(
            @Query("title_ids") CommaSeparatedList<Integer> titleIds,
            @Query("limit") Integer limit,
            @Query("offset") Integer offset,
            @Query("from_date") String fromDate,
            @Query("to_date") String toDate
    );

    /**
     * Every parameter is primitive, so all four are always sent.
     */
    @GET("issues/carousel")
    Observable<IssueListTO> getCarouselIssues(
            @Query("title_ids") CommaSeparatedList<Integer> titleIds,
            @Query("number_of_days") int numberOfDays,
            @Query("start_day") int startDay,
            @Query("count_issues_per_title") boolean countIssuesPerTitle
    );

    @GET("issues/{issueId}/articles")
    Observable<GetArticleTO> getArticles(
            @Path("issueId") int issueId
    );

    /**
     * Takes the issue id as a String, while getArticles takes an int.
     */
    @GET("issues/{issueId}/meta")
    Observable<IssueMetaDataResponseTO> getIssueMeta(
            @Path("issueId") String issueId
    );

    /**
     * Lists the ads of a single title.
     */
    @GET("titles/{titleId}/interstitial-ads")
    Observable<InterstitialAdsResponseTO> getAllActiveAds(
            @Path("titleId") int titleId
    );
}
