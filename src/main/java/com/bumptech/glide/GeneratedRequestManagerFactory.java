/*
 * Supplies Glide's RequestManagerRetriever with a factory whose build passes the Glide instance,
 * lifecycle, tree node and context straight into a new GlideRequests. Every manager the retriever
 * builds through this factory is therefore that subclass, which is what lets GlideApp cast the
 * result.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import ralvolin.app.utils.GlideRequests;

/**
 * Makes Glide build this app's {@link GlideRequests} wherever it builds a {@link RequestManager}.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {

    @NonNull
    @Override
    public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        return new GlideRequests(glide, lifecycle, treeNode, context);
    }
}
