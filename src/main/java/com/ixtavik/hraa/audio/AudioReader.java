package com.ixtavik.hraa.audio;

/**
 * This takes care of reading the audio data into the provided buffer
 *
 * Remember to check channelCount, as it will be one for mono recordings,
 * and two for stereo recordings.
 */
public interface AudioReader {

    int read(byte[] data, int offset, int length);

    /**
     * Get basic file information.
     * * For stream, this should return meta information for the stream
     * or if not available, null
     * * For a file, this should return meta information for the audio file
     * or if not available, null
     * @return The meta information, or null
     */
    AudioInfo getInfo();

    /**
     * Get information for the stream.
     *
     * @return The stream's meta information
     */
    AudioInfo getStreamInfo();

    void close();
}
