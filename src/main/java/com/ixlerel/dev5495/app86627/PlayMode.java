/*
 * Enum with one constant for each way of playing an episode.
 */
package com.ixlerel.dev5495.app86627;

/**
 * How an episode that is not cached yet is played: streamed, or downloaded first.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
