/*
 * Abstract base for a locator that resolves objects by class and declares abstract lifecycle,
 * view, member and display hooks for subclasses. get and c both go through lookups inherited from
 * cq: get uses a and c uses b. updateMember is the only concrete member operation, and it forwards
 * the update collection to the member itself.
 */
package unnamed;

import android.graphics.Typeface;
import android.view.ViewGroup;

import androidx.transition.Transition;

import java.io.PrintStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractServiceLocator implements cq{

    /**
     * Static and public, so one value is shared by every subclass and instance; nothing here
     * assigns it.
     */
    public static SharedStore sDefaultStore;


    @Override
    public Set c(Class serviceInterface) {
        // The cast is unchecked, so a non-Set result fails with ClassCastException at this line.
        return (Set) b(serviceInterface).get();
    }
    public abstract void start();
    public abstract void addMember(@NotNull aj member);
    public abstract void setState(State state);

    @Override
    public Object get(Class serviceInterface) {
        po1 provider = a(serviceInterface);
        // When no provider is found the caller gets null rather than an exception, so results of
        // get must be checked.
        if (provider == null) {
            return null;
        }
        return provider.get();
    }
    public abstract void stop();
    public abstract void bindView(yh2 holder);
    @NotNull
    public abstract List filterByName(@NotNull List items, @NotNull String query);
    public abstract void onResume();


    public abstract void onPause();

    public abstract long beginTransition(ViewGroup sceneRoot, Transition transition, yh2
        fromHolder, yh2 toHolder);

    public abstract void swapMembers(@NotNull aj member1, @NotNull aj member2);


    public abstract void setMode(int mode);

    public abstract void applyTypeface(Typeface typeface, boolean applyToChildren);


    public abstract void onDestroy();
    public abstract void reset();

    public void updateMember(@NotNull aj member, @NotNull Collection updates) {
        // The argument goes to px3.x with its parameter name before w0 is called on it.
        px3.x(member, "member");
        member.w0(updates);
    }

    public abstract void printError(Throwable throwable, PrintStream stream);
    public abstract void setEnabled(boolean enabled);
    public abstract void refresh();
    
}
