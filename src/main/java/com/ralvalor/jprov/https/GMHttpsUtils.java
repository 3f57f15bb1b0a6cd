package com.ralvalor.jprov.https;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. Both close the stream, which ends a request or response body.
 */
public class GMHttpsUtils {

    public static byte[] readBytes(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * A null body writes nothing.
     */
    public static void writeBytes(OutputStream out, byte[] bytes) throws IOException {
        try (OutputStream stream = out) {
            if (bytes != null) {
                stream.write(bytes);
            }
        }
    }
}
