package com.bellavio.ioengine.serverbrowser.client.ui;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.binding.Disposables;
import com.bellavio.helpers.binding.MyObservable;
import com.bellavio.helpers.binding.Observable;
import com.bellavio.helpers.event.Event;
import com.bellavio.helpers.event.EventSource;
import com.bellavio.helpers.localizer.ILocalizer;

/**
 * Model of a column heading: its name, its sort direction and its clicks.
 * @param <C> The toolkit's component type
 */
public abstract class HeadingModel<C extends IComponent> implements IDisposable {

    public final String Name;

    private final MyObservable<Boolean> _sortDescending = new MyObservable<>();
    /** true = descending, false = ascending, null = not the sort column */
    public final Observable<Boolean> SortDescending = _sortDescending.Getter;

    private final EventSource _clicked = new EventSource();
    public final Event Clicked = _clicked.Event;

    private final Disposables _disposables = new Disposables();

    /**
     * @param localizer Translates the heading; subclasses bind their texts with it
     */
    public HeadingModel(String name, ILocalizer localizer) {
        // The localizer is not kept here; subclasses use it in their own constructor.
        Name = name;
    }

    /**
     * null takes the sort mark off this heading.
     */
    public void setOrdering(Boolean sortDescending) { _sortDescending.set(sortDescending); }

    /**
     * Subclasses call this on a click of their component; Clicked listeners run then.
     */
    protected void fireClicked() { _clicked.fire(); }

    /** Disposed together with this heading */
    protected <T extends IDisposable> T addDisposable(T disposable) { return _disposables.addDisposable(disposable); }

    public abstract C getComponent();

    @Override
    public void dispose() { _disposables.dispose(); }

}
