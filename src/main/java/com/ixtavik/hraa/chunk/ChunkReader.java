package com.ixtavik.hraa.chunk;

import com.ixtavik.hraa.chunk.annotation.ChunkType;
import com.ixtavik.hraa.chunk.annotation.FieldSize;
import com.ixtavik.hraa.chunk.base.BaseChunk;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to parse chunk based container formats.
 *
 * @param <Base> BaseChunk implementation defining container specification
 * @param <Root> BaseChunk implementation for root chunk
 */
public class ChunkReader<Base extends BaseChunk, Root extends Base> {

    private final Class<Root> rootChunkClass;
    private final HashMap<String, Entry<Base>> chunkEntries;
    private final int baseChunkSize;

    /**
     * Constructor.
     *
     * @param baseChunkClass Container base BaseChunk implementation
     * @param rootChunkClass Root BaseChunk implementation
     */
    public ChunkReader(Class<Base> baseChunkClass, Class<Root> rootChunkClass) {
        this.rootChunkClass = rootChunkClass;
        // Only fields declared directly on the base class count; inherited fields are not summed.
        // For WaveChunk this gives 4 + 4 = 8 header bytes.
        baseChunkSize = sumFieldSizes(baseChunkClass);
        chunkEntries = new HashMap<>(0);
    }

    /**
     * Method to parse the root chunk and resolve all sub chunk references. This
     * method also indexes the chunks based on ids while calling
     * {@link #indexChunks(long, RandomAccessFile)} followed by reading the
     * annotated sub chunks referenced by the fields of the rootChunk instance.
     *
     * @param rootChunk Root chunk instance to parse
     * @param reader Reader to read parts of the file from
     */
    public void parseRootChunk(Root rootChunk, RandomAccessFile reader) throws IOException {
        // Counts only fields declared on the concrete root class, so this is the size of its
        // attributes, not of its header.
        int rootChunkSize = sumFieldSizes(rootChunk.getClass());
        ByteBuffer chunkData = readBytes(0L, baseChunkSize, reader);
        ByteBuffer chunkAttributeData = readBytes(baseChunkSize, rootChunkSize, reader);
        rootChunk.readHeader(chunkData);
        rootChunk.readAttributes(chunkAttributeData);

        // Sub chunks start right after the root header and the root attributes.
        indexChunks(rootChunkSize + baseChunkSize, reader);
        Class<? extends BaseChunk> chunkClass = rootChunk.getClass();
        Field[] fields = chunkClass.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                Object subChunkObject = field.get(rootChunk);
                Class<?> subChunkClass = subChunkObject.getClass();
                ChunkType subChunk = subChunkClass.getAnnotation(ChunkType.class);
                // Only fields whose value's class carries @ChunkType are filled; other fields are
                // skipped.
                if (subChunk != null) {
                    String id = subChunk.id();
                    boolean parseAttributes = subChunk.parseAttributes();
                    long readMax = subChunk.maxLength();
                    Entry<Base> item = chunkEntries.get(id);
                    if (item == null) {
                        throw new IOException("No '" + id + "' chunk");
                    }
                    BaseChunk model = (BaseChunk) subChunkObject;
                    // The stored header buffer was already read during indexing, so it must be
                    // rewound before it is read again.
                    item.buffer.position(0);
                    model.readHeader(item.buffer);
                    model.setDataOffset(item.chunk.getDataOffset());
                    if (parseAttributes) {
                        // Reads at most maxLength bytes from the data start. For example, 'SSND'
                        // reads only its 8 bytes of attributes, however large the chunk is.
                        model.readAttributes(readBytes(item.chunk.getDataOffset(),
                                (int) Math.min(item.chunk.getSize(), readMax),
                                reader));
                    }
                }
            } catch (IllegalAccessException | IllegalArgumentException | SecurityException ex) {
                Logger.getLogger(ChunkReader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Returns null only when nothing could be read, which ends the indexing loop at end of file. A
     * shorter read still returns a full-length buffer.
     */
    private ByteBuffer readBytes(long offset, int length, RandomAccessFile reader) throws IOException {
        byte[] buffer = new byte[length];
        reader.seek(offset);
        int read = reader.read(buffer);
        if (read > 0) {
            return ByteBuffer.wrap(buffer);
        }
        return null;
    }

    /**
     * Method to index chunks based on their ids.
     *
     * @param startOffset Offset to begin parsing
     * @param reader Reader to read parts of the file from
     */
    private void indexChunks(long startOffset, RandomAccessFile reader) throws IOException {
        Root chunk;
        ByteBuffer chunkData;
        long offset = startOffset;
        chunkEntries.clear();
        while ((chunkData = readBytes(offset, baseChunkSize, reader)) != null) {
            try {
                // Every chunk header is parsed with the root class, because only id and size are
                // needed for indexing. This needs an accessible no-argument constructor.
                chunk = rootChunkClass.newInstance();
                chunk.readHeader(chunkData);
                chunk.setDataOffset(offset + baseChunkSize);
                // When ids repeat, the first chunk with that id is kept.
                if (!chunkEntries.containsKey(new String(chunk.getId()))) {
                    chunkEntries.put(new String(chunk.getId()), new Entry<>(chunkData, chunk));
                }
                // Header, data and padding, e.g. 8 + 5 + 1 = 14 bytes for an odd size of 5.
                offset += baseChunkSize;
                offset += chunk.getSize();
                // chunks are padded to an even size
                offset += chunk.getSize() % 2 == 0 ? 0 : 1;
            } catch (InstantiationException | IllegalAccessException ex) {
                Logger.getLogger(ChunkReader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Getter for chunk ids being present in the container.
     *
     * @return Chunk ids
     */
    public Set<String> getChunkIds() {
        // This is a live view of the index, and it changes on the next parse.
        return chunkEntries.keySet();
    }

    private int sumFieldSizes(Class<?> chunkClass) {
        int size = 0;
        FieldSize fieldSize;
        Field[] fields = chunkClass.getDeclaredFields();
        for (Field field : fields) {
            if ((fieldSize = field.getAnnotation(FieldSize.class)) != null) {
                size += fieldSize.size();
            }
        }
        return size;
    }

    /**
     * Keeps the raw header bytes next to the parsed chunk, so a sub chunk model can read its own
     * header again.
     */
    private class Entry<T> {

        protected final ByteBuffer buffer;
        protected final T chunk;

        public Entry(ByteBuffer buffer, T chunk) {
            this.buffer = buffer;
            this.chunk = chunk;
        }
    }
}
