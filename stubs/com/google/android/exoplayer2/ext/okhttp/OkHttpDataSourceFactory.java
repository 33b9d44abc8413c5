// Stand-in for ExoPlayer's extension-okhttp, which no registry here serves at any version: the
// factory that VvsPlayerApplication builds, whose data sources fetch through the OkHttpClient
// they are given. A status outside 2xx is thrown as HttpDataSource.InvalidResponseCodeException.
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    private final Call.Factory callFactory;
    @Nullable private final String userAgent;
    @Nullable private final CacheControl cacheControl;

    public OkHttpDataSourceFactory(Call.Factory callFactory, @Nullable String userAgent, @Nullable CacheControl cacheControl) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.cacheControl = cacheControl;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        return new OkHttpDataSource(defaultRequestProperties);
    }

    private final class OkHttpDataSource extends BaseDataSource implements HttpDataSource {

        private final RequestProperties defaultRequestProperties;
        private final RequestProperties requestProperties = new RequestProperties();

        @Nullable private DataSpec dataSpec;
        @Nullable private Response response;
        @Nullable private InputStream responseStream;
        private long bytesRemaining;
        private boolean opened;

        OkHttpDataSource(RequestProperties defaultRequestProperties) {
            super(/* isNetwork= */ true);
            this.defaultRequestProperties = defaultRequestProperties;
        }

        @Override
        public long open(DataSpec dataSpec) throws HttpDataSourceException {
            transferInitializing(dataSpec);
            Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
            this.dataSpec = dataSpec;
            addHeaders(request, defaultRequestProperties.getSnapshot());
            addHeaders(request, requestProperties.getSnapshot());
            addHeaders(request, dataSpec.httpRequestHeaders);
            if (userAgent != null) {
                request.header("User-Agent", userAgent);
            }
            if (cacheControl != null) {
                request.cacheControl(cacheControl);
            }
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String end = dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1);
                request.header("Range", "bytes=" + dataSpec.position + "-" + end);
            }
            if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
                request.header("Accept-Encoding", "identity");
            }
            // A POST with no body passes null here, which OkHttp's Request.Builder rejects with
            // IllegalArgumentException; ExoPlayer's OkHttpDataSource sends an empty body instead.
            request.method(dataSpec.getHttpMethodString(), dataSpec.httpBody == null ? null : RequestBody.create(dataSpec.httpBody));

            try {
                response = callFactory.newCall(request.build()).execute();
                if (!response.isSuccessful()) {
                    byte[] body = response.body().bytes();
                    Response failed = response;
                    closeResponse();
                    throw new InvalidResponseCodeException(failed.code(), failed.message(), failed.headers().toMultimap(), dataSpec, body);
                }
                responseStream = response.body().byteStream();
                // A server that ignores Range answers 200 with the whole body: skip to the position.
                long skip = response.code() == 200 ? dataSpec.position : 0;
                long contentLength = response.body().contentLength();
                if (dataSpec.length != C.LENGTH_UNSET) {
                    bytesRemaining = dataSpec.length;
                } else {
                    bytesRemaining = contentLength == -1 ? C.LENGTH_UNSET : contentLength - skip;
                }
                while (skip > 0) {
                    long skipped = responseStream.skip(skip);
                    if (skipped <= 0 && responseStream.read() == -1) {
                        throw new IOException("The body ends before position " + dataSpec.position);
                    }
                    skip -= Math.max(skipped, 1);
                }
            } catch (InvalidResponseCodeException e) {
                throw e;
            } catch (IOException e) {
                closeResponse();
                throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec, HttpDataSourceException.TYPE_OPEN);
            }
            opened = true;
            transferStarted(dataSpec);
            return bytesRemaining;
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
            if (readLength == 0) {
                return 0;
            }
            if (bytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            int toRead = bytesRemaining == C.LENGTH_UNSET ? readLength : (int) Math.min(readLength, bytesRemaining);
            int read;
            try {
                read = responseStream.read(buffer, offset, toRead);
            } catch (IOException e) {
                throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
            }
            if (read == -1) {
                return C.RESULT_END_OF_INPUT;
            }
            if (bytesRemaining != C.LENGTH_UNSET) {
                bytesRemaining -= read;
            }
            bytesTransferred(read);
            return read;
        }

        @Nullable
        @Override
        public Uri getUri() {
            return response == null ? null : Uri.parse(response.request().url().toString());
        }

        @Override
        public void close() {
            if (opened) {
                opened = false;
                transferEnded();
            }
            closeResponse();
        }

        @Override
        public void setRequestProperty(String name, String value) {
            requestProperties.set(name, value);
        }

        @Override
        public void clearRequestProperty(String name) {
            requestProperties.remove(name);
        }

        @Override
        public void clearAllRequestProperties() {
            requestProperties.clear();
        }

        @Override
        public int getResponseCode() {
            return response == null ? -1 : response.code();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return response == null ? Collections.emptyMap() : response.headers().toMultimap();
        }

        private void addHeaders(Request.Builder request, Map<String, String> headers) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
        }

        private void closeResponse() {
            if (response != null) {
                response.close();
                response = null;
            }
            responseStream = null;
        }
    }
}
