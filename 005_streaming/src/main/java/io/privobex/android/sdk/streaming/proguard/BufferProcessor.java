package io.privobex.android.sdk.streaming.proguard;

/**
 * Processes each audio buffer before it is encoded. The engine calls process with every buffer
 * of PCM samples it records.
 */
public abstract class BufferProcessor {
    /**
     * Changes buffer in place. temp is a scratch buffer of the same size, pts the buffer's
     * presentation time in microseconds and frIndex its index in the stream.
     *
     * @return true if the result was written to temp instead of buffer
     */
    public abstract boolean process(byte[] buffer, byte[] temp, long pts, int frIndex);

    /**
     * Frees what the processor holds. Nothing here; subclasses that hold resources override it.
     */
    public void release() {
    }
}
