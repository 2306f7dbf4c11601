/*
 * Inflates a zlib byte array in 1024-byte chunks until the stream reports it has finished, and
 * releases the Inflater even when inflating fails.
 */
import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

/**
 * Inflates the zlib compressed body of the live feed.
 */
public final class Decompressor {

    public static byte[] decompress(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        byte[] buffer = new byte[1024];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // Zero output while more input or a dictionary is wanted means the data stopped
                // early; without this check the loop would spin forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new java.io.EOFException("Truncated feed");
                }
                out.write(buffer, 0, n);
            }
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
