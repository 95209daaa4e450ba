/*
 * Builds the list of preferred-title options with the current choice marked, and saves a new
 * choice when one is clicked. The selected id is read once at construction, each emitted list of
 * Title is mapped to DisplayTitle, and all streams are moved to the main thread for the UI. The
 * save result becomes either a close event or an error text, both pushed through PublishSubjects
 * that do not replay to late subscribers.
 */
package se.synenia.media.reader.screens.usertitlepicker;

import android.app.Application;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

import se.synenia.domain.model.Title;
import se.synenia.domain.model.net.DataResult;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.base.R;
import se.synenia.media.reader.titlemanager.TitleManager;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.media.reader.utils.AutoDisposeViewModel;

import autodispose2.AutoDispose;
import autodispose2.lifecycle.LifecycleScopes;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class UserTitlePickerViewModel extends AutoDisposeViewModel {

    public final Observable<List<DisplayTitle>> titlesFlow;
    public final Observable<Object> closePageEffect;
    public Observable<String> errorStream;

    private TitleManager titleManager;
    private PublishSubject<String> errorSubject = PublishSubject.create();
    private PublishSubject<Object> closePageSubject = PublishSubject.create();

    public UserTitlePickerViewModel(@NonNull Application application) {
        super(application);

        // hide() exposes the subjects as read-only streams, so subscribers cannot push events into
        // them.
        errorStream = errorSubject.hide().observeOn(AndroidSchedulers.mainThread());
        closePageEffect = closePageSubject.hide().observeOn(AndroidSchedulers.mainThread());

        titleManager = TitleManagerImpl.getInstance();

        // Remap all Title to DisplayTitle, mark the current title as selected
        final UserTitleSelection selection = titleManager.getUserTitle();
        // Captured once and reused for every later emission of the list. For example, with
        // selection id 7 and titles with ids 3 and 7, only the title with id 7 gets isSelected
        // true.
        final int selectedTitle = selection instanceof UserTitleSelection.SelectedTitle
                // All titles are unselected when no title is selected.
                ? ((UserTitleSelection.SelectedTitle) selection).titleId
                : -1;

        titlesFlow = titleManager.observeUserPreferredTitleOptions().map(
                                         titles -> ArrayUtils.convert(titles, title -> toDisplayTitle(selectedTitle, title))) //
                                 .observeOn(AndroidSchedulers.mainThread());
    }

    @NonNull @Override public CompletableSource requestScope() {
        return LifecycleScopes.resolveScopeFromLifecycle(this);
    }

    /**
     * The save is bound to this view model's scope from requestScope rather than to the dialog,
     * and its result is handled in setTitleResult.
     */
    public void titleClicked(DisplayTitle title) {
        // Listen to the result.
        titleManager.setUserTitle(new UserTitleSelection.SelectedTitle(title.id)) //
                    .to(AutoDispose.autoDisposable(this)) //
                    .subscribe(this::setTitleResult);
    }

    private static DisplayTitle toDisplayTitle(int selected, Title title) {
        return new DisplayTitle(title, title.getId() == selected);
    }

    private void setTitleResult(DataResult<?> result) {
        if (result.indicatesSuccess()) {
            // The emitted value carries no meaning; the dialog dismisses on any emission.
            closePageSubject.onNext(Boolean.TRUE);
        } else {
            // The failure message is a fixed localized string; no details from the result are
            // shown.
            String error = SyneniaReaderApplication.getContext().getString(R.string.toastmsg_request_failed);
            errorSubject.onNext(error);
        }
    }

    /**
     * One list row: the title's id and name, plus whether it is the current choice.
     */
    public static class DisplayTitle {

        public final int id;
        public final String name;
        public final boolean isSelected;

        public DisplayTitle(int id, String name, boolean isSelected) {
            this.id = id;
            this.name = name;
            this.isSelected = isSelected;
        }

        public DisplayTitle(Title title, boolean isSelected) {
            this.id = title.getId();
            this.name = title.getName();
            this.isSelected = isSelected;
        }

        /**
         * Equality covers the id, the name and the selected flag, so two rows for the same title
         * with different marks are unequal; hashCode uses the same three fields.
         */
        @Override public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) return false;

            DisplayTitle that = (DisplayTitle) o;

            return id == that.id && isSelected == that.isSelected && Objects.equals(name, that.name);
        }

        @Override public int hashCode() {
            return Objects.hash(id, name, isSelected);
        }
    }
}
