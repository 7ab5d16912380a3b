package com.cylevel.youchat.util.glide;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.Target;

/**
 * A target that reports the stages of loading its model: connecting when the load starts,
 * downloaded when the resource arrives and delivered once it has been handed on (or the load has
 * failed). onDownloading is the hook for byte counts, reported in steps of
 * getGranularityPercentage percent by whoever reads the stream.
 */
public abstract class ProgressTarget<T, Z> extends WrappingTarget<Z> {

    private T model;

    public ProgressTarget(Target<Z> target) {
        super(target);
    }

    public T getModel() {
        return model;
    }

    public void setModel(T model) {
        this.model = model;
    }

    /**
     * The step, in percent of the total, between two onDownloading calls.
     */
    public abstract int getGranularityPercentage();

    protected abstract void onConnecting();

    protected abstract void onDownloading(long bytesRead, long expectedLength);

    protected abstract void onDownloaded();

    protected abstract void onDelivered();

    @Override
    public void onLoadStarted(Drawable placeholder) {
        super.onLoadStarted(placeholder);
        onConnecting();
    }

    @Override
    public void onResourceReady(Z resource, GlideAnimation<? super Z> animation) {
        onDownloaded();
        super.onResourceReady(resource, animation);
        onDelivered();
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        super.onLoadFailed(e, errorDrawable);
        onDelivered();
    }
}
