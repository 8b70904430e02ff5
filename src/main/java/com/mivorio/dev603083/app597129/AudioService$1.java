package com.mivorio.dev603083.app597129;

/**
 * Runnable that calls handleName on the service with the captured name.
 */
final class AudioService$1 implements Runnable {

    final AudioService val$service;
    final String val$name;

    AudioService$1(AudioService audioservice, String name) {
        val$service = audioservice;
        val$name = name;
    }

    @Override
    public final void run() {
        val$service.handleName(val$name);
    }
}
