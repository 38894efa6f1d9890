package net.talvebex.codexRelayAndroid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class FileAccess {
    private FileAccess() {
    }

    /** Reads until the end of the stream or max bytes, whichever comes first. */
    static byte[] readBounded(InputStream input, int max) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while (output.size() < max
                && (read = input.read(buffer, 0, Math.min(buffer.length, max - output.size()))) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
