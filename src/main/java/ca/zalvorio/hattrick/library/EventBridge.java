package ca.zalvorio.hattrick.library;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Carries a call's events to the bus for its owner. While the owner can't change its UI, events
 * are held in order and delivered by consumeEvents. post may be called from any thread.
 */
public class EventBridge {

    public interface LifeCycleState {
        boolean allowsUIChanges();
    }

    private final WeakReference<LifeCycleState> mOwner;
    private final List<Object> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public EventBridge(LifeCycleState owner) {
        mOwner = new WeakReference<>(owner);
    }

    public void post(final Object event) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    post(event);
                }
            });
            return;
        }
        LifeCycleState owner = mOwner.get();
        if (owner == null) {
            return;
        }
        if (owner.allowsUIChanges()) {
            BusProvider.getInstance().post(event);
        } else {
            mPending.add(event);
        }
    }

    public void consumeEvents() {
        List<Object> events = new ArrayList<>(mPending);
        mPending.clear();
        for (Object event : events) {
            post(event);
        }
    }
}
