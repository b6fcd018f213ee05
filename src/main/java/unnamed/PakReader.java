package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a pak, an archive of numbered entries: a short with the number of entries, an int with
 * each entry's length, then the entries' bytes in order. The key is taken as callers pass it and
 * applied to nothing: the paks are stored plain.
 */
public final class PakReader
{
    public DataInputStream in;
    public int[] lengths;
    public int next;

    public final void load(String path, byte key)
    {
        try
        {
            in = new DataInputStream(getClass().getResourceAsStream(path));
            lengths = new int[in.readShort()];
            for(int i = 0; i < lengths.length; i++)
                lengths[i] = in.readInt();
            next = 0;
        }
        catch(IOException exception)
        {
            throw new RuntimeException(new StringBuffer().append(path).append(": ").append(exception).toString());
        }
    }

    /**
     * Makes the next read give the entry. Callers select just after load, so it only skips forward.
     */
    public final void select(int entry)
    {
        int skip = 0;
        while(next < entry)
            skip += lengths[next++];
        readFully(new byte[skip]);
    }

    public final byte[] read()
    {
        return readFully(new byte[lengths[next++]]);
    }

    public final byte[] read(int entry, String path, byte key)
    {
        load(path, key);
        select(entry);
        byte[] bytes = read();
        close();
        return bytes;
    }

    public final void close()
    {
        TextRenderer.close(in);
        in = null;
    }

    private final byte[] readFully(byte[] bytes)
    {
        try
        {
            in.readFully(bytes);
        }
        catch(IOException exception)
        {
            throw new RuntimeException(exception.toString());
        }
        return bytes;
    }
}
