package android.net.http;

import android.content.ContentResolver;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for Android's android.net.http.AndroidHttpClient (gone from the platform), written
 * from its callers: only the gzip request body helper.
 */
public final class AndroidHttpClient {

    /**
     * Bodies at least this long are gzipped by getCompressedEntity.
     */
    public static final long DEFAULT_SYNC_MIN_GZIP_BYTES = 256;

    private AndroidHttpClient() {
    }

    /**
     * @param resolver not used by this stand-in
     * @return the data gzipped, with Content-Encoding gzip, when it reaches
     *         DEFAULT_SYNC_MIN_GZIP_BYTES; else the data as it is
     */
    public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver)
            throws IOException {
        if (data.length < DEFAULT_SYNC_MIN_GZIP_BYTES) {
            return new ByteArrayEntity(data);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream zipper = new GZIPOutputStream(bytes);
        zipper.write(data);
        zipper.close();
        AbstractHttpEntity entity = new ByteArrayEntity(bytes.toByteArray());
        entity.setContentEncoding("gzip");
        return entity;
    }
}
