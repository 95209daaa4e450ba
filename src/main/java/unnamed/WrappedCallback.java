/*
 * Serves as one callback object for many single-method interfaces, each of which casts target to
 * the type it expects and forwards the call to a static handler or to an object's methods. The
 * kind field selects the behaviour only in execute; the other methods ignore it. A target of the
 * wrong type for the called interface fails with ClassCastException.
 */
package unnamed;

import android.content.ClipData;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import java.io.FileNotFoundException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import se.synenia.domain.model.HttpError;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.media.reader.dialog.LoginModalDialog;
import se.synenia.media.reader.fragment.ReaderPageFragment;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.reader.Reader;
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter;
import se.synenia.media.reader.screens.adapter.items.RemovableItem;
import se.synenia.media.reader.screens.adapter.viewholder.listeners.ItemClickListener;
import se.synenia.media.reader.utils.OneArgFunction;

public final class WrappedCallback
        implements CommitContentListener, ValuePredicate, CriticalSectionGuard.Section, EventStore.ResultFunction,
        TaskContinuation, OneArgFunction,
        Reader.EndOfTextListener, EmitterSubscriber, ItemClickListener {
    /**
     * Selects which action execute performs: 2 cleans up, 3 resets metrics, any other value
     * reschedules contexts.
     */
    public final int kind;
    public final Object target;

    public WrappedCallback(Object instance, int instanceKind) {
        this.kind = instanceKind;
        this.target = instance;
    }

    /**
     * Turns content committed by an input method into a ClipData payload and passes it to the
     * target view's receive-content handling; returns true only when the view consumes all of it.
     */
    public final boolean onCommitContent(InputContentInfoWrapper contentInfo, int flags, Bundle bundle) {
        View view = (View) target;
        // On API 25 and later, flag bit 1 asks for read permission on the content URI first; if
        // that request throws, the content is refused.
        if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
            try {
                contentInfo.impl.requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            InputContentInfo info = (InputContentInfo) contentInfo.impl.getInputContentInfo();
            // The extras are copied rather than changed in place, and the platform content info is
            // added for the receiver to read.
            bundle = bundle == null ? new Bundle() : new Bundle(bundle);
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info);
        }
        ClipData clipData = new ClipData(contentInfo.impl.getDescription(), new ClipData.Item(contentInfo.impl.getContentUri()));
        ContentPayload.Builder builder = Build.VERSION.SDK_INT >= 31 ? new ContentPayload.PlatformBuilder(clipData, 2) : new ContentPayload.CompatBuilder(clipData, 2);
        builder.setLinkUri(contentInfo.impl.getLinkUri());
        builder.setExtras(bundle);
        // Null from performReceiveContent means nothing was left unhandled.
        return ViewSupport.performReceiveContent(view, builder.build()) == null;
    }

    @Override
    public final Object map(Object obj) {
        EventStore store = (EventStore) target;
        Cursor cursor = (Cursor) obj;
        PayloadEncoding encoding = EventStore.DEFAULT_ENCODING;
        Objects.requireNonNull(store);
        while (cursor.moveToNext()) {
            int i = cursor.getInt(0);
            String string = cursor.getString(1);
            store.recordDroppedEvents(i, DroppedEvent.Reason.MAX_RETRIES_REACHED, string);
        }
        return null;
    }

    @Override
    public final Object execute() {
        switch (kind) {
            case 2:
                // The cleaner's result is returned to the caller of execute.
                return ((EventCleaner) target).cleanUp();
            case 3:
                ((UploadCoordinator) target).metricsStore.reset();
                return null;
            default:
                ContextScheduleTask task = (ContextScheduleTask) target;
                // Any kind other than 2 or 3 takes this path and schedules every stored active
                // context with attempt value 1.
                for (ActiveContext context : task.store.loadActiveContexts()) {
                    task.scheduler.schedule(context, 1);
                }
                return null;
        }
    }

    @Override
    public final void apply(Object obj) {
        LoginModalDialog.handleHttpError((LoginModalDialog) target, (HttpError) obj);
    }

    @Override
    public final void accept(ValueEmitter emitter) throws FileNotFoundException {
        PrenlyIssueManager.emitLocalIssue((IssueIdentifier) target, emitter);
    }

    @Override
    public final Object onTaskComplete(PendingTask task) {
        TaskResultSink sink = (TaskResultSink) target;
        ExecutorService executorService = TaskExecutors.DEFAULT;
        if (task.isSuccessful()) {
            sink.setResult(task.getResult());
            return null;
        }
        Exception e = task.getException();
        // A failed task must carry an exception; if it does not, this throws NullPointerException
        // instead of passing null to the sink.
        Objects.requireNonNull(e);
        sink.setException(e);
        return null;
    }

    @Override
    public final void onClick(Object obj) {
        PublicationPreviewAdapter.onRemovableItemClick((PublicationPreviewAdapter) target, (RemovableItem) obj);
    }

    @Override
    public final void onEndOfText() {
        ReaderPageFragment.handleEndOfText((ReaderPageFragment) target);
    }

    @Override
    public final boolean test(Object obj) {
        Object expected = target;
        int i = ValueMatcher.mode;
        return obj.equals(expected);
    }

}
