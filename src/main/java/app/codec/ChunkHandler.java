/*
 * Receives one chunk's bytes together with its boxed length and index.
 */
package app.codec;

public interface ChunkHandler {
    void writeChunk(byte[] chunkData, Short chunkLength, Byte chunkIndex);
}
