/*
 * Base class for page adapters: subclasses supply the count and create, destroy and match the page
 * objects, and this class keeps the observers. notifyDataSetChanged reaches every registered
 * DataSetObserver. getItemPosition decides what happens to each page the pager already holds.
 */
package pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * The app's page adapter, shaped like AndroidX's {@code PagerAdapter}: {@link flipboard.flip.FlipView}
 * asks it for the pages near the current one and drops the ones that move out of range.
 * {@link #instantiateItem} adds the page view to the container and returns the object that stands
 * for it; {@link #getItemPosition} tells the pager where a held object went after
 * {@link #notifyDataSetChanged}.
 */
public abstract class PagerAdapterBase {
    /** The object keeps the position it had. */
    public static final int POSITION_UNCHANGED = -1;
    /** The object is no longer in the adapter; its page is destroyed. */
    public static final int POSITION_NONE = -2;

    /**
     * Register and unregister calls must be paired. DataSetObservable throws on a null observer,
     * on registering one twice, and on unregistering one that is not registered.
     */
    private final DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    /** The new position of a held object, or POSITION_UNCHANGED / POSITION_NONE. */
    public int getItemPosition(Object object) {
        // By default every held page keeps its place even after notifyDataSetChanged. Subclasses
        // whose items move or go away override this.
        return POSITION_UNCHANGED;
    }

    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
