/*
 * Exposes two view tag resource ids from R.id as public int constants.
 */
package app.ui.tags;

import caldalio.youtube.downloader.R;

public final class PoolingTags {
    public static final int is_pooling_container_tag = R.id.is_pooling_container_tag;

    public static final int pooling_container_listener_holder_tag = R.id.pooling_container_listener_holder_tag;
}
