package com.cylevel.youchat.muc.view.mucInfo;

import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardLoaderFactory;

import java.util.concurrent.Executor;

class OwnerLookupTask implements Runnable {

    final OwnerMenuListener menuListener;
    final String jid;
    final Executor executor;

    /**
     * Creates an instance with the given values.
     *
     * @param menuListener The value to set for the menuListener field.
     * @param jid          The value to set for the jid field.
     * @param executor     The value to set for the executor field.
     */
    OwnerLookupTask(OwnerMenuListener menuListener, String jid, Executor executor) {
        this.menuListener = menuListener;
        this.jid = jid;
        this.executor = executor;
    }


    @Override
    public void run() {
        // Uses a new loader per lookup, so member vCard traffic on the adapter's loader does not
        // trigger the dialog.
        VCardLoader loader = VCardLoaderFactory.create();

        if (menuListener.adapter.ownerSubscription != null) {
            menuListener.adapter.ownerSubscription.dispose();
        }

        menuListener.adapter.ownerSubscription = loader.observe().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new OwnerResultConsumer(this));

        // Queued only after subscribing, so the result of the request can't be missed.
        executor.execute(new OwnerSetRunnable(this, loader));
    }
}
