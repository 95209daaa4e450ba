package se.synenia.prenlyapi.api;

import se.synenia.prenlyapi.api.model.AvailableTitlesListResponseTO;
import se.synenia.prenlyapi.api.model.GetArticleTO;
import se.synenia.prenlyapi.api.model.InterstitialAdsResponseTO;
import se.synenia.prenlyapi.api.model.IssueListTO;
import se.synenia.prenlyapi.api.model.IssueMetaDataResponseTO;
import se.synenia.prenlyapi.api.model.TemplateResponseTO;
import se.synenia.prenlyapi.api.model.request.CommaSeparatedList;
import se.synenia.prenlyapi.api.model.request.Duration;

import unnamed.HttpGet;
import unnamed.PathParam;
import unnamed.QueryParam;
import unnamed.RxStream;

public interface ContextTokenAwarePrenlyRestApi {
    /**
     * Boxed parameters here and in getIssueCollection can be null, unlike the int ones.
     */
    @HttpGet("titles")
    RxStream<AvailableTitlesListResponseTO> getTitles(
            @QueryParam("user_preferred_title_id") Integer preferredTitleId
    );

    @HttpGet("titles/{titleId}/templates")
    RxStream<TemplateResponseTO> getTemplate(
            @PathParam("titleId") int titleId,
            @QueryParam("template_names") CommaSeparatedList<String> names
    );

    /**
     * Takes a count limit. getIssuesLatest below takes explicit issue ids instead.
     */
    @HttpGet("titles/{titleId}/issues/latest")
    RxStream<IssueListTO> getLatestIssues(
            @PathParam("titleId") int titleId,
            @QueryParam("limit") int limit
    );

    /**
     * Fetches the listed issue ids, comma-joined into one query parameter, with no limit.
     */
    @HttpGet("titles/{titleId}/issues")
    RxStream<IssueListTO> getIssuesLatest(
            @PathParam("titleId") int titleId,
            @QueryParam("issue_ids") CommaSeparatedList<String> issueIds
    );

    /**
     * The duration offsets are comma-joined into a single query parameter.
     */
    @HttpGet("titles/{titleId}/issues/backflashes")
    RxStream<IssueListTO> getHistoricalIssues(
            @PathParam("titleId") int titleId,
            @QueryParam("duration_offsets") CommaSeparatedList<Duration> offsets
    );

    /**
     * Dates are sent as strings unchanged, so the caller fixes their format.
     */
    @HttpGet("issues/collection")
    RxStream<IssueListTO> getIssueCollection(
            @QueryParam("title_ids") CommaSeparatedList<Integer> titleIds,
            @QueryParam("limit") Integer limit,
            @QueryParam("offset") Integer offset,
            @QueryParam("from_date") String fromDate,
            @QueryParam("to_date") String toDate
    );

    /**
     * All four parameters are primitives, so each is always sent.
     */
    @HttpGet("issues/carousel")
    RxStream<IssueListTO> getCarouselIssues(
            @QueryParam("title_ids") CommaSeparatedList<Integer> titleIds,
            @QueryParam("number_of_days") int numberOfDays,
            @QueryParam("start_day") int startDay,
            @QueryParam("count_issues_per_title") boolean countIssuesPerTitle
    );

    @HttpGet("issues/{issueId}/articles")
    RxStream<GetArticleTO> getArticles(
            @PathParam("issueId") int issueId
    );

    /**
     * issueId is a String here, while getArticles takes an int.
     */
    @HttpGet("issues/{issueId}/meta")
    RxStream<IssueMetaDataResponseTO> getIssueMeta(
            @PathParam("issueId") String issueId
    );

    @HttpGet("titles/{titleId}/interstitial-ads")
    RxStream<InterstitialAdsResponseTO> getAllActiveAds(
            @PathParam("titleId") int titleId
    );
}
