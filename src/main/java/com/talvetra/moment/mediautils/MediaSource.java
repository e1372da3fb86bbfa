package com.talvetra.moment.mediautils;

/**
 * A source held in MediaSourceConfig's pool; release() frees what it holds when the pool is
 * released.
 */
public interface MediaSource {
    void release();
}
