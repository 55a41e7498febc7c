package com.amazon.athena.client.results;

import java.util.Optional;

import software.amazon.awssdk.utils.Pair;

/**
 * Splits "s3://bucket/key" URIs.
 */
public final class S3UriHelper {
    private static final String SCHEME = "s3://";

    private S3UriHelper() {
    }

    /** Empty unless the URI has the s3 scheme, a bucket and a key. */
    public static Optional<Pair<String, String>> toBucketAndKey(String s3Uri) {
        if (s3Uri == null || !s3Uri.startsWith(SCHEME)) {
            return Optional.empty();
        }
        final String path = s3Uri.substring(SCHEME.length());
        final int slash = path.indexOf('/');
        if (slash < 1 || slash == path.length() - 1) {
            return Optional.empty();
        }
        return Optional.of(Pair.of(path.substring(0, slash), path.substring(slash + 1)));
    }
}
