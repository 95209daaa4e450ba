/*
 * Shows an issue's pages in a ViewPager, with read-aloud controls, an article list, a
 * single-article overlay pager and theming from the reader settings. onCreate takes its state from
 * the saved bundle or the launch extras, then builds the view model, the title manager, the media
 * button receiver and the Reader, lays out the issue's pages and attaches the pager adapter in
 * setUpViews. Read-aloud state is kept in the play and pause buttons themselves, so isReading, the
 * headset key, media button events and the pause handler all agree. The fields currentItem and
 * articleId are shared by setState, setUpViews, onPause and onSaveInstanceState to carry the pager
 * position across restarts.
 */
package se.synenia.media.reader.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.media.session.MediaButtonReceiver;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

import se.synenia.domain.model.Article;
import se.synenia.domain.model.HttpError;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.PageInfo;
import se.synenia.domain.model.ReadingMode;
import se.synenia.domain.model.Section;
import se.synenia.domain.model.TemplateInfo;
import se.synenia.domain.model.Title;
import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.articlereader.AnimateBetweenPagers;
import se.synenia.media.reader.activity.articlereader.OnArticlePageChangeListener;
import se.synenia.media.reader.adapter.ReaderPagerAdapter;
import se.synenia.media.reader.base.ui.contract.Font;
import se.synenia.media.reader.base.ui.contract.FontWeight;
import se.synenia.media.reader.database.TemplateInfoDataSource;
import se.synenia.media.reader.databinding.ActivityReaderBinding;
import se.synenia.media.reader.dialog.ReaderSettingsDialog;
import se.synenia.media.reader.dialog.TtsModalDialog;
import se.synenia.media.reader.event.AccessDeniedEvent;
import se.synenia.media.reader.event.MediaButtonEvent;
import se.synenia.media.reader.event.ReaderTextSettingsChangedEvent;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.fragment.HtmlViewPageFragment;
import se.synenia.media.reader.fragment.ReaderPageFragment;
import se.synenia.media.reader.job.ShareArticleJob;
import se.synenia.media.reader.model.DisplayMode;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.reader.Reader;
import se.synenia.media.reader.reporting.Analytics;
import se.synenia.media.reader.screens.articlereader.ArticleReaderViewModel;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.titlemanager.TitleManager;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.utils.AnimatedValue;
import se.synenia.media.reader.utils.ColorMapperKt;
import se.synenia.media.reader.utils.ColorUtils;
import se.synenia.media.reader.utils.IssueTitleFinder;
import se.synenia.media.reader.utils.IssueUtil;
import se.synenia.media.reader.utils.ParametrizedRunnable;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.SnackBarHelper;
import se.synenia.media.reader.widget.DotIndicator;
import se.synenia.tts.TtsService;

import timber.log.Timber;

public class ArticleReaderActivity extends TemplateReadingModeActivity implements View.OnKeyListener {

	private static final String TAG = ArticleReaderActivity.class.getSimpleName();

    private static final String STATE_TITLE_ID = "title_id";
	private static final String STATE_ISSUE_ID = "issue_id";
    private static final String STATE_CURRENT_ITEM = "current_item";
	private static final String STATE_ARTICLE_ID = "article_id";

	/**
	 * Packs the requested issue, the issue's identifier and the article id into the extras that
	 * setState reads back, and starts with request code 1. onBackPressed answers with RESULT_OK
	 * and an "articleId" extra when the current page is an article.
	 */
	public static void startActivity(final FragmentActivity callingActivity, final IssueIdentifier requestedIssue,
									 final Issue issue, final int articleId) {

		final Bundle extras = new Bundle();
		IssueContainer.putExtras(extras, requestedIssue, issue.getIdentifier());
		extras.putInt(STATE_ARTICLE_ID, articleId);

		final Intent intent = new Intent(callingActivity, ArticleReaderActivity.class);
		intent.replaceExtras(extras);
		callingActivity.startActivityForResult(intent, 1);
	}

	/**
	 * Stays null until setUpViews runs. onResume builds a new one if it is still null once the
	 * reader exists.
	 */
	private ReaderPagerAdapter adapter = null;

	private AudioManager mAudioManager;
	private ComponentName mReceiverComponent;
	ActivityReaderBinding binding;
	Reader reader = null;
	/**
	 * Set in onDestroy. showSingleArticle checks it so it does not touch the views of a destroyed
	 * activity.
	 */
	private boolean destroyed = false;
	/**
	 * Holds the issue's title id until onTitleListFetched finds that title and sets the speech
	 * language. It is then reset to -1, so later title lists do not set the language again.
	 */
	private int titleId = -1;
	/**
	 * A value of -1 means not yet known. setUpViews works out whichever of articleId and
	 * currentItem is missing from the other one.
	 */
	private int articleId = -1;
	private int currentItem = -1;
	private int currentlySelectedArticleIndex = 0;
	private Issue issue;
	private AnimatedValue pagerAnimator;
	private TitleManager titleManager;
	private ArticleReaderViewModel articleReaderViewModel;
	public final Typeface regularFont = Font.LATO.getTypeface(this, FontWeight.REGULAR);
	/**
	 * AutoDispose uses this scope to dispose every subscription made in this activity at the
	 * matching lifecycle event.
	 */
	public AndroidLifecycleScopeProvider scope = AndroidLifecycleScopeProvider.from(this);

	/**
	 * Maps seek bar progress to the rate 2^(-2 + 4 * progress / max), which runs from 0.25x to 4x.
	 * With max 100: progress 0 gives 0.25, 50 gives 1, and 75 gives 2. The label is updated as a
	 * side effect, for example "0.25x".
	 */
	public float calculateSpeechSpeed(int progress) {
		final int max = binding.speedBar.getMax();
		final float exp = -2 + 4 * (float)progress / (float)max;
		final float speed = (float) Math.pow(2, exp);
		final String newText = new DecimalFormat("#.##").format(speed) + "x";

		binding.ttsSpeedIndicator.setText(newText);
		return speed;
	}

	/**
	 * The view model receives the index of the article now on screen.
	 */
	public void currentlyDisplayedArticleChanged(int index) {
		articleReaderViewModel.articleDisplayed(index);
	}

	public DotIndicator dotIndicator() {
		return binding.dotIndicator;
	}

	@SuppressLint("NotifyDataSetChanged")
	private void applyReaderThemeAttributes(ReaderSettingsValues styles) {
		final int foregroundColor = styles.getDisplayMode().getColor(DisplayMode.ColorType.foregroundColor, this);

		findViewById(R.id.bottom_bar_divider).setBackgroundColor(ColorUtils.setAlpha(foregroundColor, 0.2f));
		findViewById(R.id.slider_bar_divider).setBackgroundColor(ColorUtils.setAlpha(foregroundColor, 0.2f));

		// Background
		binding.topBar.setBackgroundColor(styles.getDisplayMode().getColor(DisplayMode.ColorType.barBackgroundColor, this));
		binding.navigationBar.setBackgroundColor(styles.getDisplayMode().getColor(DisplayMode.ColorType.barBackgroundColor, this));
		binding.sliderBar.setBackgroundColor(styles.getDisplayMode().getColor(DisplayMode.ColorType.backgroundColor, this));

		// Top bar and controls panel
		binding.closeButton.setColor(foregroundColor);
		binding.articleListOpenButton.setColor(foregroundColor);
		binding.fontSettings.setColor(foregroundColor);
		binding.shareButton.setColor(foregroundColor);

		binding.playButton.setColorFilter(foregroundColor);
		binding.pauseButton.setColorFilter(foregroundColor);
		binding.forwardButton.setColorFilter(foregroundColor);
		binding.rewindButton.setColorFilter(foregroundColor);
		binding.ttsSpeedIndicator.setTextColor(foregroundColor);

		binding.sectionNameLabel.setTextColor(foregroundColor);
		binding.dotIndicator.setDefaultColor(foregroundColor);
		binding.topBarDivider.setBackgroundColor(ColorUtils.setAlpha(foregroundColor, 0.2f));

		binding.speedBar.getProgressDrawable().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
		binding.speedBar.getThumb().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);

		binding.rateImageMinimum.setColor(foregroundColor);
		binding.rateImageMaximum.setColor(foregroundColor);

		// isShowingHtmlPage reads the adapter, so this method can only run after setUpViews has
		// created it. onCreate calls them in that order.
		setNavbarVisible(styles.isTtsEnabled() && !isShowingHtmlPage());

		binding.articleList.setColorsForReaderSettings(styles);
	}

	/**
	 * Only errors are handled here. The loaded titles themselves arrive through the observeTitles
	 * subscription in onCreate.
	 */
	private void fetchTitles() {
		titleManager.loadTitles()
				.observeOn(AndroidSchedulers.mainThread())
				.to(AutoDispose.autoDisposable(scope))
				.subscribe(result -> {
					if (result.error != null)
						handleError(result.error);
				});
	}

	/**
	 * An access-denied error is posted on the event bus and an IO error is logged. Any other error
	 * type is dropped without action.
	 */
	private void handleError(final Throwable throwable) {
		if (throwable instanceof HttpError.AccessDeniedError) {
			EventBus.getDefault().post(new AccessDeniedEvent(null, throwable.getMessage(), null));
		} else if (throwable instanceof IOException) {
			Timber.e(throwable, "Error writing to file");
		}
	}

	/**
	 * Reverses showSingleArticleViews: the dot indicator and the list button come back, and the
	 * pager blend runs from 1 to 0 with the argument 0.6.
	 */
	private void hideSingleArticleViews() {
		binding.dotIndicator.setVisibility(View.VISIBLE);
		binding.articleListOpenButton.setVisibility(View.VISIBLE);
		pagerAnimator.from(1).to(0, 0.6).animate();
	}

	/**
	 * Must run after setState, because the view model receives articleId here. The media button
	 * receiver registered here is unregistered in onDestroy.
	 */
	private void initVariables() {
		articleReaderViewModel = new ViewModelProvider(this).get(ArticleReaderViewModel.class);
		titleManager = TitleManagerImpl.getInstance();
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mReceiverComponent = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
		mAudioManager.registerMediaButtonEventReceiver(mReceiverComponent);

		reader = new Reader(this);
		issue = getIssue();
		articleReaderViewModel.setInitialData(issue, articleId);
	}


	private boolean isShowingHtmlPage() {
		// Depends on the adapter being non-null.
		return adapter.getItem(binding.viewPager.getCurrentItem()) instanceof HtmlViewPageFragment;
	}

	/**
	 * The pager jumps to the selected article's position without animation, and then the bars are
	 * updated for that page type.
	 */
	private void onArticleSelected(int articleId) {
		// User selected article from list.
		binding.articleList.hideArticleList();

		// Set the page shown in the pager.
		final int selectedPosition = adapter.getItemPositionByArticleId(articleId);
		binding.viewPager.setCurrentItem(selectedPosition, false);

		// update top view and navbar color
		updateViewsForPagePosition(selectedPosition);
	}

	/**
	 * The first title whose id matches titleId sets the speech language. Clearing titleId makes
	 * any later call do nothing.
	 */
	private synchronized void onTitleListFetched(List<Title> titleList) {

		if (titleId != -1) {
			for (Title title : titleList) {
				if (title.getId() == titleId) {
					TtsService.setLanguage(title.getLocale());
					titleId = -1;
					break;
				}
			}
		}
	}

	/**
	 * Hiding slides the navigation and slider bars down by the navigation bar's measured height.
	 * Showing slides them back to 0. Both use the argument 0.2. Each animation frame asks the
	 * reader layout to re-layout so it follows the bars.
	 */
	private void setNavbarVisible(boolean visible) {
		final AnimatedValue animator = new AnimatedValue() {
			@Override
			public void onValueUpdated(float value) {
				binding.navigationBar.setTranslationY(value);
				binding.sliderBar.setTranslationY(value);
				findViewById(R.id.fragment_reader_layout).requestLayout();
			}
		};
		final float y = binding.navigationBar.getTranslationY();
		if (visible) {
			binding.navigationBar.setVisibility(View.VISIBLE);
			animator.from(y).to(0, 0.2).animate();
		} else if (y != binding.navigationBar.getMeasuredHeight()) {
			animator.from(y).to(binding.navigationBar.getMeasuredHeight(), 0.2)
					.addEndAction(() -> {
						binding.sliderBar.setVisibility(View.GONE);
						binding.navigationBar.setVisibility(View.GONE);
					}).animate();
			binding.pauseButton.callOnClick();
		}
	}

	private void setSectionName(String sectionName) {
		binding.sectionNameLabel.setText(sectionName.toUpperCase());
	}

	private void setUpTtsControls() {
		binding.forwardButton.setColorFilter(Color.rgb(0x48, 0x48, 0x48));
		binding.rewindButton.setColorFilter(Color.rgb(0x48, 0x48, 0x48));
		binding.ttsSpeedIndicator.setTypeface(regularFont);
		binding.ttsSpeedIndicator.setClickable(true);

		// Tapping the speed label shows or hides the slider bar. The slider bar is not shown any
		// other way.
		binding.ttsSpeedIndicator.setOnClickListener(v ->
                binding.sliderBar.setVisibility(binding.sliderBar.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));

		// calculateSpeechSpeed depends on this maximum. At 100, the middle value 50 gives 1x.
		binding.speedBar.setMax(100);
		binding.speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Holds the last rate computed while dragging. It is applied to the speech engine only
			// on release, so while dragging only the label changes.
			public float rate = 1.0f;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
				rate = calculateSpeechSpeed(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release the new rate goes to the engine and the reader's position is reset.
				// Preferences keep the bar progress, not the rate.
				TtsService.setSpeechRate(rate);
				reader.resetPos();
				Preferences.setSpeechRate(seekBar.getProgress());
			}
		});

		// Restores the saved progress and applies its rate at once, so speech starts at the stored
		// speed.
		binding.speedBar.setProgress(Preferences.getSpeechRate());
		TtsService.setSpeechRate(calculateSpeechSpeed(Preferences.getSpeechRate()));

		binding.playButton.setOnClickListener(v -> {
			showPauseButton();
			reader.startReading();
		});
		// The pause button starts hidden, so isReading is false until play is pressed.
		binding.pauseButton.setVisibility(View.GONE);
		binding.pauseButton.setOnClickListener(v -> {
			showPlayButton();
			TtsService.stopPlayback();
			reader.stopReading();
		});
		binding.rewindButton.setOnClickListener(v -> {
			final int currentPage = binding.viewPager.getCurrentItem();
			// Does nothing on the first page.
			if (currentPage > 0) binding.viewPager.setCurrentItem(currentPage - 1, true);
		});
		binding.forwardButton.setOnClickListener(v -> {
			final int currentPage = binding.viewPager.getCurrentItem();
			if (currentPage < adapter.getCount()) {
				binding.viewPager.setCurrentItem(currentPage + 1, true);
			}
		});

		// One listener serves both the minus and the plus image. A press steps once at once and
		// then repeats while held.
		final View.OnTouchListener listener = new View.OnTouchListener() {

			private Handler mHandler;
			private View pressed;

			@Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A second DOWN while a press is active is consumed and ignored, so only
                        // one repeat loop runs at a time.
                        if (mHandler != null)
                            return true;
                        mHandler = new Handler();
                        pressed = v;
                        // The first step below happens at once. Further steps start after 100 ms
                        // and repeat every 100 ms until ACTION_UP or ACTION_CANCEL clears mHandler.
                        mHandler.postDelayed(mAction, 100);
                        // The minus image lowers progress by one, but not below 0. The plus image
                        // raises it by one, but not above max.
                        if (v.getId() == R.id.rate_image_minimum) {
                            int progress = binding.speedBar.getProgress();
                            if (progress > 0) {
                                progress--;
                                updateProgress(progress);
                            }
                        } else if (v.getId() == R.id.rate_image_maximum) {
                            int progress = binding.speedBar.getProgress();
                            final int max = binding.speedBar.getMax();
                            if (progress < max) {
                                progress++;
                                updateProgress(progress);
                            }
                        }
                        break;

					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						// An UP or CANCEL with no matching DOWN is consumed and changes nothing.
						if (mHandler == null) return true;
						mHandler.removeCallbacks(mAction);
						mHandler = null;

						// Release does the same as letting go of the slider: the reader position
						// is reset and the progress is saved.
						reader.resetPos();
						Preferences.setSpeechRate(binding.speedBar.getProgress());
				}
				return false;
			}

			// Unlike dragging the slider, each step here changes the engine rate at once, along
			// with the bar and the label.
			private void updateProgress(int index) {
				binding.speedBar.setProgress(index);
				final float rate = calculateSpeechSpeed(index);
				TtsService.setSpeechRate(rate);
			}

			Runnable mAction = new Runnable() {
				@Override
				public void run() {
					// The direction comes from the image pressed. For example, holding plus at 98
					// gives 99 at once and 100 after 100 ms. Later runs fall outside the range and
					// change nothing, but they keep reposting until release.
					int progressNow = binding.speedBar.getProgress() + (pressed.getId() == R.id.rate_image_maximum ? 1 : -1);
					if (progressNow >= 0 && progressNow <= binding.speedBar.getMax()) {
						updateProgress(progressNow);
					}
					// Reposts only while a press is active. ACTION_UP or ACTION_CANCEL nulls mHandler,
					// and that ends the loop.
					if (mHandler != null) mHandler.postDelayed(this, 100);
				}
			};
		};

		binding.rateImageMinimum.setOnTouchListener(listener);
		binding.rateImageMaximum.setOnTouchListener(listener);

	}

	private void setUpViews() {
		// Passes the pager to the superclass field so the shared reading-mode code can use it.
		viewPager = binding.viewPager;
		pagerAnimator = new AnimateBetweenPagers(binding.viewPager, binding.secondaryViewPager);
		binding.secondaryViewPager.setAdapter(new SingleFragmentAdapter(getSupportFragmentManager()));
		adapter = new ReaderPagerAdapter(this, getSupportFragmentManager(), getContextIssue(), issue, reader);

        // If only the article id is known, the pager position comes from it. If only the position
        // is known, the article id comes from the position. Otherwise articleId falls back to the
        // first page's article, if that page has one.
        if (currentItem == -1 && articleId != -1) {
            currentlySelectedArticleIndex = currentItem = adapter.getItemPositionByArticleId(articleId );
        } else if (currentItem != -1 && articleId == -1) {
			articleId = adapter.getArticleIdByItemPosition(currentItem);
		} else {
            final List<PageInfo> pages = issue.getPages(shouldIncludeSections());
            if (pages.size() > 0) {
                final Article article = pages.get(0).getPage().getArticle();
                if (article != null) articleId = article.getId();
            }
        }

		// Shows one dot per pager page.
		binding.dotIndicator.setNumberOfDots(adapter.getCount());
		// Keeps two pages on each side of the current one alive.
		binding.viewPager.setOffscreenPageLimit(2);
		binding.viewPager.addOnPageChangeListener(new OnArticlePageChangeListener(this, binding.viewPager));

		// An IllegalStateException from attaching the adapter or moving to the start page is
		// swallowed, and setup continues. onResume follows the same pattern.
		try {
			binding.viewPager.setAdapter(adapter);
			updateCurrentViewPagerItem();
		} catch (IllegalStateException e) {
			// ignored
		}

		binding.articleListOpenButton.setOnClickListener(v -> binding.articleList.displayList());

		binding.closeButton.setOnClickListener(v -> onBackPressed());

		// Sharing the article on screen, where the app, the issue and its title allow it.
		binding.shareButton.setVisibility(isSharingAllowed() ? View.VISIBLE : View.GONE);
		binding.shareButton.setOnClickListener(v -> {
			// Shares each issue article whose id equals the article on the current page.
			for (Article article : issue.getArticles()) {
				if (article.getId() == getCurrentArticleId()) shareArticle(article);
			}
		});

		setUpTtsControls();

		// Set chevron icon in close button if in secondary reading mode
		if (isSecondaryReadingMode()) {
			int padding = (int) getResources().getDimension(R.dimen.close_button_chevron_padding);
			binding.closeButton.setPadding(padding, padding, padding, padding);
			binding.closeButton.setImageResource(R.drawable.ic_chevron);
		}

		binding.fontSettings.setOnClickListener(v -> {
			// The tag check stops repeated taps from stacking a second settings dialog.
			if (getSupportFragmentManager().findFragmentByTag(ReaderSettingsDialog.TAG) == null) {
				new ReaderSettingsDialog().show(getSupportFragmentManager(), ReaderSettingsDialog.TAG);
			}
		});
	}

	private boolean shouldIncludeSections() {
		// Section pages are left out of the page list only in replica reading mode.
		return IssueUtil.INSTANCE.getReadingMode(issue) != ReadingMode.REPLICA;
	}

	private void showPauseButton() {
		binding.pauseButton.setVisibility(View.VISIBLE);
		binding.playButton.setVisibility(View.GONE);
	}


	private void showPlayButton() {
		binding.pauseButton.setVisibility(View.GONE);
		binding.playButton.setVisibility(View.VISIBLE);
	}

	private void showSingleArticleViews() {
		// onBackPressed uses this pager's visibility to tell that the overlay is showing.
		binding.secondaryViewPager.setVisibility(View.VISIBLE);
		binding.dotIndicator.setVisibility(View.GONE);
		binding.articleListOpenButton.setVisibility(View.GONE);
		pagerAnimator.from(0).to(1, 0.6).animate();
	}

	private void updateCurrentViewPagerItem() {
		// An unknown position (-1) falls back to page 0, which also moves the dot and updates the
		// bars.
		final int currentPageIndex = Math.max(currentItem, 0);
		binding.viewPager.setCurrentItem(currentPageIndex, false);
		binding.dotIndicator.setCurrentDot(currentPageIndex, true);
		updateViewsForPagePosition(currentPageIndex);
	}

	/**
	 * Update top bar and bars depending on if an HTML page or a normal reader-page is being shown.
	 *
	 */
	private void updateViewsForPagePosition(int selectedPosition) {
		final BaseFragment selectedPageFragment = adapter.getItem(selectedPosition);

		if (selectedPageFragment instanceof HtmlViewPageFragment) {
			// Fragments of any other type leave the bars as they are.
			onHtmlPageDisplayed(); // Hide navbar etc.
		} else if (selectedPageFragment instanceof ReaderPageFragment) {
			onReaderPageDisplayed();
		}
	}

	public void autoStep() {
		final int currentPage = binding.viewPager.getCurrentItem();
		// Reading aloud ends with the issue's last page.
		if (currentPage == adapter.getCount() - 1) showPlayButton();
		// Moves one page ahead with a smooth scroll, so reading aloud goes on with the next page.
		if (currentPage < adapter.getCount()) {
			binding.viewPager.setCurrentItem(currentPage + 1, true);
		}
	}

	@Override // View.OnKeyListener
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returning false passes every key on to normal handling.
		return false;
	}

	@Override // Activity
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The headset button toggles reading aloud the same way a media button event does, and the
		// event is consumed.
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
			if (reader.isReading()) {
				showPlayButton();
				TtsService.stopPlayback();
				reader.stopReading();
			} else {
				showPauseButton();
				reader.startReading();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override // Activity
	public void onBackPressed() {
        // Back first closes the single-article overlay, then the open article list. Only after
        // that does it finish the activity with a result.
        boolean singleArticle = binding.secondaryViewPager.getVisibility() == View.VISIBLE;
		if (singleArticle) {
			hideSingleArticleViews();
			return;
		}

		final ReaderPagerAdapter pagerAdapter = (ReaderPagerAdapter) binding.viewPager.getAdapter();
		PageInfo page = null;

		if (pagerAdapter != null)
			page = pagerAdapter.getPage(binding.viewPager.getCurrentItem());

		final boolean isListOpen = binding.articleList.isOpen();
		if (isListOpen) {
			binding.articleList.hideArticleList();
		} else {
			final Intent intent = new Intent();
			// When the current page is not an article, the result intent carries no articleId.
			if (page != null && page.getPage().isArticle()) {
				intent.putExtra("articleId", page.getPage().getArticle().getId());
			}
			setResult(Activity.RESULT_OK, intent);
			super.onBackPressed();
		}
	}

	@Override // Activity
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        binding = ActivityReaderBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

		// A saved instance state takes precedence over the launch extras.
		setState((savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState);

		super.init();

		initVariables();

		// Every title list emitted goes to onTitleListFetched, which sets the speech language
		// once.
		titleManager.observeTitles()
				.to(AutoDispose.autoDisposable(scope))
				.subscribe(titles -> onTitleListFetched(titles));


		// titleId is set before fetchTitles starts the load, so the list it produces can be
		// matched against it.
		titleId = issue.getTitleId();
		fetchTitles();

		// Reading aloud that the device's speech engine can't give stops, and the help shows.
		TtsService.speechUnavailable()
				.to(AutoDispose.autoDisposable(scope))
				.subscribe(unavailable -> {
					stopPlayback();
					new TtsModalDialog().show(this);
				});

		// Template info must be attached before createPages, and the pages must exist before
		// setUpViews builds the adapter from them.
		final List<TemplateInfo> templateInfoList = TemplateInfoDataSource.getTemplateInfoList(issue.getTitleId());
		issue.setTemplateInfoList(templateInfoList);
		issue.createPages();

		setUpViews();

		ReaderSettingsValues settings = ReaderSettingsDialog.getValues(this);
		applyReaderThemeAttributes(settings);

		if (reader != null && isReading()) {
			reader.startReading();
		}

		articleReaderViewModel.getArticleListState()
				.to(AutoDispose.autoDisposable(scope))
				.subscribe(state -> {
					binding.articleList.listState(state);

					int newSelectedIndex = state.getNewSelectedIndex();
					int previouslySelectedIndex = state.getPreviouslySelectedIndex();
					// currentlySelectedArticleIndex is updated only when both the previous and the
					// new index are valid (above -1).
					if (previouslySelectedIndex > -1 && newSelectedIndex > -1)
						currentlySelectedArticleIndex = newSelectedIndex;
				});

		// Each article id the view model selects moves the pager to that article.
		articleReaderViewModel.getCurrentlySelectedArticleId()
				.to(AutoDispose.autoDisposable(scope))
				.subscribe(articleId -> onArticleSelected(articleId));
	}

	@Override // Activity
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
		// Undoes the registration made in initVariables, and stops any speech that is still
		// running.
		mAudioManager.unregisterMediaButtonEventReceiver(mReceiverComponent);
		if (reader !=  null) reader.stopReading();
		TtsService.stopPlayback();
	}

	private void toggleReadingFromEvent(MediaButtonEvent event) {
		if (reader.isReading()) {
			showPlayButton();
			TtsService.stopPlayback();
			reader.stopReading();
		} else {
			showPauseButton();
			reader.startReading();
		}
		// The sticky event is removed once it has been handled.
		EventBus.getDefault().removeStickyEvent(event);
	}

	public void onEventMainThread(final MediaButtonEvent event) {
		// The toggle is posted to the main thread rather than run inline.
		Dispatch.async.main(() -> toggleReadingFromEvent(event));
	}

	public void onEventMainThread(ReaderTextSettingsChangedEvent event) {
		applyReaderThemeAttributes(event.values);
	}

	public void onEventMainThread(final Reader.URLSpanClickedEvent e) {
		showPlayButton();
		// The link opens out of the app (its span starts the browser).
		Analytics.sendExternalUrlOpen(this, getIssue(), e.span.getURL());
	}

	public void onHtmlPageDisplayed() {
		// Hiding the navigation bar also stops reading aloud. The font button fades out and is
		// disabled only after the fade ends.
		setNavbarVisible(false);
		binding.fontSettings.animate().alpha(0).withEndAction(() -> {
			binding.fontSettings.setEnabled(false);
			binding.fontSettings.setVisibility(View.INVISIBLE);
		});
	}

    @Override // Activity
	public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Only the state is updated here. If the adapter already exists, setState also moves the
        // pager to the article in the new extras.
        setState(intent.getExtras());
	}

	@Override // Activity
	public void onPause() {
		super.onPause();

		// Save current item
		currentItem = binding.viewPager.getCurrentItem();
	}

	public void onReaderPageDisplayed() {
		setNavbarVisible(ReaderSettingsDialog.getValues(this).isTtsEnabled());

		binding.fontSettings.animate().alpha(1).withStartAction(() -> {
			binding.fontSettings.setEnabled(true);
			binding.fontSettings.setVisibility(View.VISIBLE);
		});
	}

	@Override // Activity
	public void onResume() {
		super.onResume();

		// Runs 100 ms later on the main thread. It builds the adapter if it is missing and
		// re-attaches it if the pager lost it, then refreshes the section label and the dot for
		// the current page.
		Dispatch.after(100).main(() -> {
			try {
				if (adapter == null && reader != null) {
					adapter = new ReaderPagerAdapter(this, getSupportFragmentManager(), getContextIssue(), getIssue(),
							reader);
				}

				if (adapter != null) {
					if (binding.viewPager != null && binding.viewPager.getAdapter() != adapter) {
						binding.viewPager.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						updateCurrentViewPagerItem();
					}
				}
				if (binding.viewPager != null) {
					final int position = binding.viewPager.getCurrentItem();
					updateSectionInfo(position);
					binding.dotIndicator.setCurrentDot(position, true);
				}
			} catch (IllegalStateException e) {
				// ignored
			}
		});
	}

	@Override // Activity
	public void onSaveInstanceState(Bundle outState) {
        // These keys match the ones setState reads. The article id is stored only when it is
        // known.
        if (getIssue() != null) {
            outState.putInt(STATE_TITLE_ID, getIssue().getTitleId());
            outState.putString(STATE_ISSUE_ID, getIssue().getId());
        }
        if (articleId != -1) outState.putInt(STATE_ARTICLE_ID, articleId);

        currentItem = binding.viewPager.getCurrentItem();
		outState.putInt(STATE_CURRENT_ITEM, currentItem);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void setCurrentArticleId(int articleId) {
		List<PageInfo> pages = getIssue().getArticlePages(articleId);
		// An article with no pages leaves the pager where it is. Otherwise the pager scrolls to
		// the article's first page.
		if(pages.isEmpty()) {
			return;
		}
		binding.viewPager.setCurrentItem(pages.get(0).getPosition());
	}

	@Override
	public void setCurrentPage(int currentPosition, boolean updateSectionHeader) {
		super.setCurrentPage(currentPosition, updateSectionHeader);
		// After the superclass handles the page change, the bars and font button are updated for
		// the type of the new page.
		updateViewsForPagePosition(currentPosition);
	}

	@Override
	public void setState(Bundle extras) {
        // A null bundle changes nothing.
        if (extras == null) return;

		super.setState(extras);

        if (extras.containsKey(STATE_ARTICLE_ID)) {
        	articleId = extras.getInt(STATE_ARTICLE_ID);
        	// The pager moves only when the adapter exists. During onCreate it does not exist yet,
        	// so setUpViews resolves the position later.
        	if (articleId != -1 && adapter != null) {
        		int indexInPager = adapter.getItemPositionByArticleId(articleId);
				currentItem = indexInPager;
				currentlySelectedArticleIndex = indexInPager;
				updateCurrentViewPagerItem();
			}
		}

        // Read after the article id, so a saved position wins. For example, extras with article 7
        // and current item 3 end with currentItem 3.
        if (extras.containsKey(STATE_CURRENT_ITEM)) {
            currentItem = extras.getInt(STATE_CURRENT_ITEM);
        }
    }

	public void shareArticle(final Article article) {
        // An indeterminate progress dialog stays up until the share job calls one of its two
        // callbacks. Both callbacks dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(se.synenia.media.reader.base.R.string.retrieving_share_url));
        progressDialog.show();

        final ParametrizedRunnable<String> callback = new ParametrizedRunnable<String>() {
            @Override
            public void run() {
                progressDialog.dismiss();
                // A message from the job, if it sent one, is shown in a snack bar for 3000 ms.
                if (hasArgs()) {
                    SnackBarHelper.showSnackBar(getArgs(), 3000);
                }
            }
        };
        ApiRequestHandler.postRequest(new ShareArticleJob(this, getIssue().getId(), article.getId(),
                progressDialog::dismiss,
                callback));
    }

	public void showSingleArticle(Article article) {
		if(destroyed) { return; }

		// Starts the overlay pager at alpha 0 before the blend animation and its new adapter.
		binding.secondaryViewPager.setAlpha(0);

		SingleFragmentAdapter adapter = new SingleFragmentAdapter(getSupportFragmentManager());
			adapter.setArticle(getContextIssue(), getIssue(), article, reader, this);
			showSingleArticleViews();
			binding.secondaryViewPager.setAdapter(adapter);

		binding.secondaryViewPager.invalidate();
	}

	/**
	 * Does the same as the pause button, and is used when speech turns out to be unavailable.
	 */
	public void stopPlayback() {
		showPlayButton();
		TtsService.stopPlayback();
		reader.stopReading();
	}

	public boolean isSecondaryReadingMode() {
		// True only when the default view is replica and the issue actually has a replica.
		return IssueUtil.INSTANCE.determineDefaultView(getIssue()) == ReadingMode.REPLICA && getIssue().hasReplica();
	}
	public boolean isReading() {
		// The visible pause button is the reading flag. It is set by showPauseButton and cleared
		// by showPlayButton.
		return binding.pauseButton.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean isSharingAllowed() {
		Issue issue = this.getIssue();
		// The checks short-circuit, so the title lookup runs only when the issue exists, the
		// superclass allows sharing and the issue is shareable.
		return issue != null
				&& super.isSharingAllowed()
				&& issue.isShareable()
				&& IssueTitleFinder.INSTANCE.getAndSaveTitleForIssue(issue).isArticleSharingAllowed();
	}

	@Override
	public int getCurrentArticleId() {
		// Returns -1 when the pager or adapter is missing, when the position has no page, or when
		// the page has no article.
		if (binding.viewPager == null || adapter == null) return -1;
		PageInfo currentPageInfo = adapter.getPage(binding.viewPager.getCurrentItem());
		if (currentPageInfo == null) {
			return -1;
		}
		Article article = currentPageInfo.getPage().getArticle();
		if (article == null) {
			return -1;
		}
		return article.getId();
	}

	public void updateSectionInfo(final int position) {

		PageInfo pageInfo = adapter.getPage(position);
		// When there is no page info or no section, the label and dot colour stay as they were.
		// Otherwise the dot colour is the section's primary colour.
		if (pageInfo == null) return;
		Section section = pageInfo.getPage().getSection();
		if (section == null) return;
		setSectionName(section.getName().toUpperCase());
		binding.dotIndicator.setSelectedColor(ColorMapperKt.getPrimaryColor(section));
	}
}
