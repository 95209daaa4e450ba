/*
 * Downloads a complete issue and its inserted issues, then optionally all of their media, on the
 * calling thread. run() chains blocking sub-jobs in a fixed order: access check, main issue,
 * inserts, articles, document schemas, templates, and finally a queue of media jobs. While it
 * walks the content, it builds lookup maps from spread positions and article ids to media
 * checksums. The public prioritize methods use those maps to reorder the queue from other threads,
 * so the maps, the queue and the pending prioritization are shared state guarded by this object's
 * monitor. The finally block always updates the progress record, service registration, success
 * flag and UI callbacks.
 */
package se.synenia.media.reader.job;

import android.app.Activity;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

import se.synenia.domain.model.Article;
import se.synenia.domain.model.InsertIssue;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssueMedia;
import se.synenia.domain.model.Media;
import se.synenia.domain.model.Page;
import se.synenia.domain.model.ReadingMode;
import se.synenia.domain.model.ReplicaPage;
import se.synenia.domain.model.ReplicaSpread;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.event.IssueFetchFailedEvent;
import se.synenia.media.reader.event.MediaFetchedEvent;
import se.synenia.media.reader.event.net.NoInternetConnectionEvent;
import se.synenia.media.reader.model.IssueProgressRecord;
import se.synenia.media.reader.replica.ReplicaPageCallback;
import se.synenia.media.reader.replica.ReplicaPageMediaCallback;
import se.synenia.media.reader.service.OnPageMediaListener;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.thread.Task;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.media.reader.utils.IssueUtil;
import se.synenia.media.reader.utils.StorageUtils;

import timber.log.Timber;

public class FetchCompleteIssueJob extends FetchIssueBase {

	public static final String TAG = FetchCompleteIssueJob.class.getSimpleName();

	/**
	 * May be null; every use is guarded by a null check.
	 */
	private final Callback callback;
	private final boolean  backgroundCall;
	private final boolean  downloadMedia;
	private       Task     currentTask                = null;
	/**
	 * Media ids per replica spread position, read by prioritizeReplicaSpread. Positions come from
	 * each issue's own getReplicaSpreadPosition, so equal positions from several issues append to
	 * the same list.
	 */
	private final SparseArray<List<String>> spreadPosToMediaIdMap      = new SparseArray<>();
	/**
	 * Article or section id to a media id. Later media of the same part overwrite earlier ones, so
	 * each key keeps the id of the last media listed for it.
	 */
	private final SparseArray<String>       partIdToChecksumMap        = new SparseArray<>();
	/**
	 * Checksum to the first queued job that downloads it. This lets a checksum-based
	 * prioritization find the job to move.
	 */
	private final Map<String, DownloadMediaJob> checksumToJobMap           = new HashMap<>();
	/**
	 * Pending media jobs in download order. It is not final because prioritizeMediaJobs replaces
	 * it with a reordered list.
	 */
	private       List<DownloadMediaJob>        mediaJobs                  = new LinkedList<>();
	/**
	 * Becomes true once the queue and checksum map are filled. Prioritizations requested before
	 * then are stored rather than applied.
	 */
	private       boolean                       downloadingMedia           = false;
	/**
	 * The last prioritization requested before the queue existed. It is applied once when the
	 * download starts.
	 */
	private       Collection<String>            prerunPrioritizedChecksums;

	public interface Callback {
		void onIssueReady(Issue issue);

		void onDownloaded();

		void onAccessDenied();

		void onFail();

		void hideProgressBar();

		void restart();
	}

	public FetchCompleteIssueJob(IssueIdentifier issueIdentifier, boolean backgroundCall, boolean downloadMedia,
						  Callback callback) {
		// The base class receives the callback's restart as its restart action.
		super(issueIdentifier, callback::restart);
		this.backgroundCall = backgroundCall;
		this.downloadMedia = downloadMedia;
		this.callback = callback;
	}


	@Override
	public void run() {
		try {
			// The access check blocks, and on denial the finally block still runs.
			if (handleAccessDenied()) {
				return;
			}
			Issue issue = fetchMainIssue();

			//If the issue was stopped while the main issue was loading.
			if (isStopped()) {
				return;
			}
			if (issue == null) {
				return;
			}
			// Inserts must be fetched first, because getInsertedIssues below reads the list this
			// call stores.
			fetchInsertIssues(issue);

			//Create list of an issue including the inserted issues.
			List<Issue> allIssues = new ArrayList<>();
			allIssues.add(issue);
			allIssues.addAll(issue.getInsertedIssues());

			fetchArticles(allIssues);
			if (isStopped()) {
				return;
			}

			for (Issue iss : allIssues) {
				if (isStopped()) {
					return;
				}

				IssueIdentifier issueId = iss.getIdentifier();
				iterateReplicaPages(iss, new ReplicaPageMediaCallback() {
					@Override
					public void onMedia(ReplicaSpread spread, ReplicaPage page, Media media) {
						// Every replica image is registered in the progress record with its size,
						// so progress covers media even when downloadMedia is false.
						getProgressRecord().addMediaEntry(issueId, media.getId(), (int) media.getSize());
						int spreadPos = iss.getReplicaSpreadPosition(spread);
						// The lock matches the synchronized prioritize methods, which may read
						// these maps from another thread.
						synchronized (FetchCompleteIssueJob.this) {
							List<String> mediaPerSpread = spreadPosToMediaIdMap.get(spreadPos);
							if (mediaPerSpread == null) {
								mediaPerSpread = new ArrayList<>();
								spreadPosToMediaIdMap.put(spreadPos, mediaPerSpread);
							}
							mediaPerSpread.add(media.getId());
						}
					}
				});

				iterateArticleMedia(iss, (article, list) -> {
					for (Media media : list) {
						getProgressRecord().addMediaEntry(issueId, media.getId(), (int) media.getSize());
						synchronized (FetchCompleteIssueJob.this) {
							partIdToChecksumMap.put(article, media.getId());
						}
					}
				});

				Collection<String> schemas = DownloadDocumentSchemasJob.collectSchemas(iss);
				for (String checksum : schemas) {
					// Schemas are counted with a fixed size of 256 rather than a measured size.
					getProgressRecord().addMediaEntry(issueId, checksum, 256);
				}
			}

			// Replica issues are reported ready before schemas and templates are fetched. HTML
			// issues wait until templates are done below, and other modes are never reported here.
			if (IssueUtil.INSTANCE.getReadingMode(issue) == ReadingMode.REPLICA) {
				if (callback != null) {
					callback.onIssueReady(issue);
				}
			}

			fetchDocumentSchemas(allIssues);
			if (isStopped()) {
				return;
			}

			fetchTemplates(allIssues);
			if (isStopped()) {
				return;
			}

			if (IssueUtil.INSTANCE.getReadingMode(issue) == ReadingMode.HTML) {
				if (callback != null) {
					callback.onIssueReady(issue);
				}
			}
			if (downloadMedia) {
				SparseArray<List<IssueMedia>> articleMedia = collectArticleMedia(allIssues);
				List<DownloadArticleMediaJob> articleMediaJobs =
						createArticleMediaJobs(getProgressRecord(), articleMedia);

				List<List<IssueMedia>> replicaMedia = collectReplicaMedia(allIssues);
				List<DownloadIssueMediaJob> pageMediaJobs =
						createReplicaMediaJobs(getProgressRecord(), replicaMedia);

				//The order / prioritization here matter. By placing the jobs in different order
				// here, the different download order for replica / html mode is created.
				synchronized (this) {
					switch (IssueUtil.INSTANCE.getReadingMode(issue)) {
						case REPLICA:
							mediaJobs.addAll(pageMediaJobs);
							mediaJobs.addAll(articleMediaJobs);
							break;
						case HTML:
							mediaJobs.addAll(articleMediaJobs);
							mediaJobs.addAll(pageMediaJobs);
							break;
					}

					for (DownloadMediaJob job : mediaJobs) {
						for (Media media : job.getMediaList()) {
							//Keep the first job where the media checksum is used.
							if (!checksumToJobMap.containsKey(media.getId())) {
								checksumToJobMap.put(media.getId(), job);
							}
						}
					}
					downloadingMedia = true;
					//Apply a prioritization that was requested before the download started.
					if (prerunPrioritizedChecksums != null && !prerunPrioritizedChecksums.isEmpty()) {
						prioritizeMediaJobs(prerunPrioritizedChecksums);
					}
				}

				// Jobs are taken one at a time through the lock, so a reorder from another thread
				// affects every job not yet taken.
				while (true) {
					DownloadMediaJob job = nextMediaJob();
					if (job == null || isStopped()) {
						break;
					}
					job.run(); //Running on current thread.
				}
			}
		} catch (Exception e) {
			// Any exception, including one from a sub-job, is logged and routed to the same
			// failure handling as a failed task.
			Timber.w(Log.getStackTraceString(e));
			onTaskFailed(IssueJob.ERROR_UNKNOWN);
		} finally {
			// The finally block runs on every exit from the try, including the early returns for
			// access denial, a stop or a null issue.
			if (downloadMedia && !isStopped()) {
				//Let the db reflect that the media is downloaded.
				IssueInfoCache.getWriter(getIssueIdentifier())
						.setMediaDownloaded(true)
						.setAvailableOffline(true)
						.setDownloadedDate(new DateTime())
						.commit();
			}
			getProgressRecord().setAllFetched();
			IssueDownloadService.removeJob(this);
			setSuccess(!isStopped());
			// The progress dialog and onDownloaded callback are dispatched through
			// Dispatch.async.main on every exit, whether success, stop or failure.
			Dispatch.async.main(() -> {
				Activity currentActivity = SyneniaReaderApplication.getCurrentActivity();
				if (currentActivity instanceof StartPageActivity) {
					((StartPageActivity) currentActivity).hideProgressDialog();
				}
				if (callback != null) {
					callback.onDownloaded();
				}
			});
		}
	}

	@Override
	public FailStrategy createFailStrategy() {
		// Sub-jobs receive this through getFailStrategy, so their failures reach onTaskFailed with
		// their error code.
		return this::onTaskFailed;
	}

	/**
	 * A no-connection error posts its event before the record check, so it is posted even when the
	 * job is no longer registered.
	 */
	private void onTaskFailed(int errorCode) {
		if (errorCode == IssueJob.ERROR_NO_CONNECTION) {
			EventBus.getDefault().post(NoInternetConnectionEvent.autoDetermineCause());
		}
		if (IssueDownloadService.getRecord(getIssueIdentifier()) == null) {
			return; // stopped before
		}
		// currentTask holds the last sub-job started, which is the one running when a sub-job
		// fails.
		Timber.d("Tasks failed: %s", currentTask);
		IssueInfoCache.getWriter(getIssueIdentifier())
				.setAvailableOffline(false)
				.commit();
		IssueDownloadService.removeJob(this);
		if (callback != null) {
			callback.onFail();
		}
		// Stopping makes the isStopped checks in run end the remaining steps and the media loop.
		stop();
		EventBus.getDefault().post(new IssueFetchFailedEvent(getIssueIdentifier()));

	}


	/**
	 * @return Returns {@code true} if we were denied access.
	 */
	private boolean handleAccessDenied() {
		// blockingFirst waits on the calling thread for the first emitted access result.
		boolean hasAccess = checkAccessForIssue().blockingFirst();
		if (!hasAccess) {
			stop();
			if (callback != null) {
				callback.onAccessDenied();
				callback.hideProgressBar();
			}
			return true;
		}
		return false;
	}

	private void fetchArticles(List<Issue> issues) {
		for (Issue issue : issues) {
			if (isStopped()) {
				return;
			}
			currentTask =
					new FetchArticlesJob(issue, getProgressRecord(), this::restart,
							articles -> { }, getFailStrategy(), backgroundCall);
			currentTask.run();
		}
	}

	private Issue fetchMainIssue() {
		// A one-element array lets the lambda hand back the issue. The method returns null if the
		// job never delivers one.
		Issue[] holder = new Issue[1];
		currentTask =
				new FetchIssueJob(getIssueIdentifier(), getProgressRecord(), this::restart,
						issue -> holder[0] = issue,
						getFailStrategy(), backgroundCall);
		currentTask.run();
		return holder[0];
	}

	private void fetchTemplates(List<Issue> issues) {
		for (Issue issue : issues) {
			if (isStopped()) {
				return;
			}
			if (!IssueUtil.INSTANCE.requiresTemplates(issue)) {
				continue;
			}
			currentTask = new FetchTemplatesJob(issue, getProgressRecord(), this::restart,
					result -> markTextDownloaded(issue, result), getFailStrategy(), backgroundCall);
			currentTask.run();
		}
	}

	private void fetchDocumentSchemas(List<Issue> issues) {
		for (Issue issue : issues) {
			if (isStopped()) {
				return;
			}
			currentTask =
					new DownloadDocumentSchemasJob(issue, getProgressRecord(), this::restart,
							schemas -> { }, getFailStrategy(), backgroundCall);
			currentTask.run();
		}
	}

	private void fetchInsertIssues(Issue issue) {
		List<Issue> insertIssues = new ArrayList<>();
		for (InsertIssue insertIssue : issue.getInsertIssues()) {
			// On a stop this returns before setInsertedIssues, so the issue's inserted list is
			// left unchanged.
			if (isStopped()) {
				return;
			}
			currentTask =
					new FetchIssueJob(insertIssue.getIssueIdentifier(), getProgressRecord(),
							this::restart,
							insertIssues::add, getFailStrategy(), backgroundCall);
			currentTask.run();
		}
		issue.setInsertedIssues(insertIssues);
	}

	private static void markTextDownloaded(Issue issue, Object result) {
		IssueInfoCache.getWriter(issue.getIdentifier())
				.setTextDownloaded(true)
				.commit();
	}

	private SparseArray<List<IssueMedia>> collectArticleMedia(List<Issue> allIssues) {
		// Sets drop a media id repeated within one article. Articles whose media are all
		// undownloadable still get a key with an empty set.
		SparseArray<Set<String>> articleMediaIds = new SparseArray<>();
		Map<String, IssueMedia> mediaMap = new HashMap<>();
		for (Issue iss : allIssues) {
			iterateArticleMedia(iss, (article, list) -> {
				Set<String> mediaIds = articleMediaIds.get(article);
				if (mediaIds == null) {
					mediaIds = new HashSet<>();
					articleMediaIds.put(article, mediaIds);
				}
				for (Media media : list) {
					if (!media.canBeDownloaded()) {
						Timber.w("Article contains media which cannot be downloaded!");
						continue;
					}
					mediaIds.add(media.getId());
					// If two issues share a media id, the IssueMedia from the issue iterated last
					// is kept.
					mediaMap.put(media.getId(), new IssueMedia(iss.getIdentifier(), media));
				}
			});
		}

		SparseArray<List<IssueMedia>> result = new SparseArray<>();
		for (int i = 0; i < articleMediaIds.size(); i++) {
			int articleId = articleMediaIds.keyAt(i);
			Set<String> mediaIds = articleMediaIds.get(articleId);
			List<IssueMedia> mediaBatch = new ArrayList<>();
			for (String mediaId : mediaIds) {
				IssueMedia issueMedia = mediaMap.get(mediaId);
				mediaBatch.add(issueMedia);
			}
			result.put(articleId, mediaBatch);
		}
		return result;
	}

	/**
	 * Collects media in batches, limited by spread.
	 */
	private List<List<IssueMedia>> collectReplicaMedia(List<Issue> allIssues) {
		// Each non-empty spread becomes one batch. For example, spreads with 2, 0 and 1 images
		// yield two batches of sizes 2 and 1.
		List<List<IssueMedia>> batches = new ArrayList<>();
		for (Issue iss : allIssues) {
			iterateReplicaPages(iss, new ReplicaPageCallback() {
				private List<IssueMedia> batch = new ArrayList<>();

				@Override
				public void onNewSpread() {
					// onEndSpread already resets after a non-empty spread, so this only matters if
					// a spread ends without onEndSpread.
					if (!batch.isEmpty()) {
						//Start over.
						batch = new ArrayList<>();
					}
				}

				@Override
				public void onMedia(ReplicaSpread spread, ReplicaPage page, Media media) {
					batch.add(new IssueMedia(iss.getIdentifier(), media));
				}

				@Override
				public void onEndSpread() {
					if (!batch.isEmpty()) {
						//Has content.
						batches.add(batch);
						batch = new ArrayList<>();
					}
				}
			});

		}
		return batches;
	}

	private List<DownloadIssueMediaJob> createReplicaMediaJobs(IssueProgressRecord progressRecord,
															   List<List<IssueMedia>> replicaMedia) {
		List<DownloadIssueMediaJob> mediaJobs = new ArrayList<>();
		for (List<IssueMedia> mediaList : replicaMedia) {
			if (mediaList.isEmpty()) {
				continue;
			}
			// A batch is built within a single issue's iteration, so its first entry gives the
			// issue of every entry.
			IssueIdentifier issueIdentifier = mediaList.get(0).issueId;
			DownloadIssueMediaJob job = new DownloadIssueMediaJob(issueIdentifier.getTitleId(), 0,
					backgroundCall, mediaList, new DownloadIssueMediaJob.Adapter() {

				@Override
				public void onMediaDownloaded(Media media) {
					// Marks the media fetched in the progress record and posts a MediaFetchedEvent
					// for it.
					progressRecord.setMediaFetched(issueIdentifier, media.getId());
					MediaFetchedEvent.post(media, false);
				}

				@Override
				public void onMediaCompleted(Media media, boolean success) {
					//Not used.
				}

				@Override
				public void onJobFinished() {
					//Not used.
				}

				@Override
				public String getTargetPathForSavingFile() {
					return StorageUtils.getMediaDir(issueIdentifier);
				}
			}, false);
			mediaJobs.add(job);
		}
		return mediaJobs;
	}

	private List<DownloadArticleMediaJob> createArticleMediaJobs(IssueProgressRecord progressRecord,
																 SparseArray<List<IssueMedia>> articleMedia) {
		List<DownloadArticleMediaJob> articleJobs = new ArrayList<>();
		for (int i = 0; i < articleMedia.size(); i++) {
			int articleId = articleMedia.keyAt(i);
			List<IssueMedia> mediaList = articleMedia.get(articleId);
			// Articles left empty after skipping undownloadable media produce no job.
			if (mediaList.isEmpty()) {
				continue;
			}
			IssueIdentifier issueIdentifier = mediaList.get(0).issueId;
			// The article id as text is the job's target path.
			String targetPathForFile = "" + articleId;

			List<Media> articleMediaList = ArrayUtils.convert(mediaList, FetchCompleteIssueJob::extractMedia);

			DownloadArticleMediaJob job = new DownloadArticleMediaJob(issueIdentifier, targetPathForFile, articleMediaList, backgroundCall) {
				@Override
				public void onMediaFetched(Media media, boolean success) {
					progressRecord.setMediaFetched(issueIdentifier, media.getId());
				}

				@Override
				public boolean mediaDownloaded(Media media) {
					// The progress record and event are updated only when the base download
					// reports success.
					if (super.mediaDownloaded(media)) {
						progressRecord.setMediaFetched(issueIdentifier, media.getId());
						MediaFetchedEvent.post(media, false);
						return true;
					}
					return false;
				}

				@Override
				public void onDone() {
					//Not used.
				}

				@Override
				public void onFailed(Throwable e) {
					Timber.d("Article media download failed: %s", Log.getStackTraceString(e));
				}
			};
			articleJobs.add(job);
		}
		return articleJobs;
	}

	private static Media extractMedia(IssueMedia issueMedia) {
		return issueMedia.media;
	}

	/**
	 * Iterate all media of an issue including all articles and their children.
	 */
	private static void iterateArticleMedia(Issue iss, OnPageMediaListener pageListener) {
		Map<Integer, List<Article>> childrenByMainArticle = iss.getArticleChildrenMap();

		// Pages are visited by position from 0 to getPageCount minus one. Pages that are neither
		// article nor section are skipped.
		int numPages = iss.getPageCount();
		List<Media> mediaList = new ArrayList<>();
		for (int i = 0; i < numPages; i++) {
			Page page = iss.getPageByPosition(i);
			if (page.isArticle()) {
				int articleId = page.getArticle().getId();
				// One list is reused and cleared for each article, so a listener must copy it
				// rather than keep the reference.
				mediaList.clear();
				mediaList.addAll(page.getArticle().getMedia());

				// The main article's media come first, followed by the media of each child in map
				// order.
				if (childrenByMainArticle.containsKey(articleId)) {
					for (Article child : childrenByMainArticle.get(articleId)) {
						mediaList.addAll(child.getMedia());
					}
				}

				pageListener.onPageMedia(articleId, mediaList);

			} else if (page.isSection()) {
				// Sections pass their own media list, keyed by section id in the same id space as
				// articles.
				pageListener.onPageMedia(page.getSection().getId(), page.getSection().getMedia());
			}
		}
	}

	/**
	 * Iterates the image media of every replica page, spread by spread.
	 */
	private static void iterateReplicaPages(Issue iss, ReplicaPageCallback callback) {
		for (ReplicaSpread spread : iss.getReplicaSpreads()) {
			// onNewSpread and onEndSpread bracket each spread even when it has no image media.
			// Pages without image media are skipped.
			callback.onNewSpread();
			for (ReplicaPage page : spread.getPages()) {
				Media media = page.getImageMedia();
				if (media != null) {
					callback.onMedia(spread, page, media);
				}
			}
			callback.onEndSpread();
		}
	}

	private void restart() {
		if (callback != null) {
			callback.restart();
		}
	}

	/**
	 * Positions with no recorded media are ignored.
	 */
	public synchronized void prioritizeReplicaSpread(int spreadPos) {
		List<String> spreadList = spreadPosToMediaIdMap.get(spreadPos);
		if (spreadList != null) {
			prioritizeMediaJobs(spreadList);
		}
	}

	/**
	 * The parts are prioritized based on the given positions.
	 * Ex:Input 10, 11, 13, 14, 6, 5, 31, 43
	 * The article pages should be prioritized using this.
	 */
	public synchronized void prioritizeArticleJobs(Collection<Integer> partIds) {
		// A LinkedHashSet keeps the callers' order and drops checksums shared by several parts.
		// Ids with no recorded media are skipped.
		Set<String> checksums = new LinkedHashSet<>();
		for (int partId : partIds) {
			String checksum = partIdToChecksumMap.get(partId);
			if (checksum == null) {
				continue;
			}
			checksums.add(checksum);
		}
		prioritizeMediaJobs(checksums);
	}

	/**
	 * Prioritize downloading of media in given order. Media in the given order should mean ones
	 * which are prioritized.
	 * This prioritization is pretty basic but should basically extract those jobs in a list with
	 * the same order but placed on top of it.
	 */
	public synchronized void prioritizeMediaJobs(Collection<String> prioritized) {
		if (prioritized == null) {
			return;
		}
		if (!downloadingMedia) {
			//The prioritization will automatically be run when the download is about to start.
			this.prerunPrioritizedChecksums = prioritized;
			return;
		}
		// Matched jobs move to the front in request order, and the rest keep their relative order.
		// For example, a queue A,B,C,D with checksums mapping to C, A and C again becomes C,A,B,D.
		List<DownloadMediaJob> prioritizedJobs = new ArrayList<>();
		for (String id : prioritized) {
			DownloadMediaJob job = checksumToJobMap.get(id);
			// Only a job still queued moves: one already taken or already moved stays out.
			if (job == null || !mediaJobs.remove(job)) {
				continue;
			}
			prioritizedJobs.add(job);
		}
		prioritizedJobs.addAll(mediaJobs);
		mediaJobs = prioritizedJobs;
	}

	private synchronized DownloadMediaJob nextMediaJob() {
		if (mediaJobs.isEmpty()) {
			return null;
		}
		// Taking from the head under the lock keeps this step atomic with prioritizeMediaJobs,
		// which may replace the list.
		return mediaJobs.remove(0);
	}
}
