package com.mivorio.dev603083.app597129;

/**
 * How an episode is played: streamed from its uri, or downloaded to the cache and then played.
 * The names are the entry values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    /**
     * The constant names are stored as preference values, so renaming one leaves saved settings
     * unmatched.
     */
    STREAM,
    DOWNLOAD_AND_PLAY
}
