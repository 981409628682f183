/*
 * Sends JSON POST calls over HTTP and decodes their replies. makeRequest builds the POST body by
 * serializing data with flexjson, gzip-compressing it when enabled. doRequest runs the request on
 * a fresh client that shares one cookie-holding context and maps error statuses to exceptions, and
 * getResponse reads the body back as text or a typed object. Clients in flight are tracked so that
 * disable or closeActiveConnections can shut them down, and the enabled flag gates later doRequest
 * calls. Timeouts, user agent and Accept-Language are computed on first use and reused afterwards.
 */
package com.telsaria.taxidroid.ws;

import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.google.inject.Inject;
import com.telsaria.taxidroid.app.C;
import com.telsaria.taxidroid.app.Logger;
import com.telsaria.taxidroid.entity.enums.IdEnum;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;
import flexjson.ObjectFactory;
import flexjson.transformer.Transformer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;

public class WsManager {

	private static final String LOG_TAG = WsManager.class.getSimpleName();
	
    private static final String USER_AGENT = "http.useragent";
    /**
     * Custom content types used instead of a standard JSON type; getResponse unzips a reply only
     * when its Content-Type starts with GZIP_CONTENT_TYPE.
     */
    private static final String POJO_CONTENT_TYPE = "json/pojo";
    private static final String GZIP_CONTENT_TYPE = "json/gzip";
    private static final String ACCEPT_LANGUAGE = "Accept-Language";
    private static final String UFT8 = "UTF-8";

    @Inject
    private SharedPreferences prefs;
    /**
     * One context serves every request, so cookies the server sets carry over between the separate
     * clients that doRequest creates, until clearCookies runs.
     */
    private BasicHttpContext context;
    /**
     * Clients currently inside execute, kept in a synchronized list so that adds, removes and the
     * shutdown loop do not interleave.
     */
    private List<HttpClient> activeConnections = null;
    private BasicHttpParams httpParams;
    /**
     * Volatile so that a disable made on one thread is seen by the next doRequest on another.
     */
    private volatile boolean enabled = true;
    private String userAgent, acceptLanguage;

    public WsManager() {
        context = new BasicHttpContext();
        context.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());

        activeConnections = Collections.synchronizedList(new ArrayList<HttpClient>());
    }

    /**
     * create request to REST service
     * @param path URL of a service
     * @param data Object to serialize to JSON (If is Empty than pass null)
     * @return HttpUriRequest object to do request
     */
    public HttpUriRequest makeRequest(String path, Object data) {
        return makeRequest(path, data, null);
    }

    /**
     * create request to REST service
     * @param path URL of a service
     * @param data Object to serialize to JSON (If is Empty than pass null)
     * @param plan Transformation plan
     * @return HttpUriRequest object to do request
     */
    public HttpUriRequest makeRequest(String path, Object data, TransformPlan plan) {
            Logger.d(LOG_TAG, path);
            HttpPost result = new HttpPost(path);
            if (data != null) {
                JSONSerializer serializer = new JSONSerializer();
                // Drops the class-name property flexjson writes for each object, both at the root
                // and at every nested level.
                serializer.exclude("class").exclude("*.class");

                // Registers one transformer for IdEnum values and one for UUID values; subclasses
                // can add more by overriding getTransformers.
                Map<Transformer, Class<?>> transformers = getTransformers();
                for (Transformer transformer : transformers.keySet()) {
                    serializer.transform(transformer, transformers.get(transformer));
                }

                if (plan != null) {
                    String[] keys = plan.plan.keySet().toArray(new String[plan.plan.size()]);
                    // Entries are handed to the serializer last to first, so the most recently
                    // added path reaches it first; all of them come after the class exclusions.
                    for (int i = keys.length - 1 ; i >= 0; i--){
                        String item = keys[i];
                        // TRUE marks an include and FALSE an exclude.
                        if (plan.plan.get(item))
                            serializer.include(item);
                        else
                            serializer.exclude(item);
                    }
                }

                String json = serializer.deepSerialize(data);
                Logger.d(LOG_TAG, "request json[" + json.length() + "]:" + json);

                HttpEntity entity = null;
                try {
                    // Compression is opt-in through the preference and applies only when the UTF-8
                    // bytes reach DEFAULT_SYNC_MIN_GZIP_BYTES.
                    if (prefs.getBoolean(C.prefs.JSON_COMPRESS, false)) {
                        byte[] buff = json.getBytes(UFT8);
                        if (buff.length >= AndroidHttpClient.DEFAULT_SYNC_MIN_GZIP_BYTES) {
                            result.setHeader("Content-Type", getGzipJsonContentType());
                            entity = AndroidHttpClient.getCompressedEntity(buff, null);
                            Logger.d(LOG_TAG, "request compressed! content-length:" + entity.getContentLength());
                        }
                    }

                    // Reached when compression is off or the body is below the threshold, so the
                    // JSON is sent as plain UTF-8 text.
                    if (entity == null) {
                        result.setHeader("Content-Type", getPojoJsonContentType());
                        entity = new StringEntity(json, UFT8);
                    }

                    result.setEntity(entity);

                    // Accept-Language is set only on requests that carry a body, because this line
                    // sits inside the data check.
                    result.setHeader(ACCEPT_LANGUAGE, getHttpAcceptLanguage());
                } catch (UnsupportedEncodingException e) {
                    // Checked encoding and IO errors are rethrown unchecked, so makeRequest
                    // declares no exceptions.
                    throw new RuntimeException(e);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }


            }

            // With null data the POST has no entity and no Content-Type header.
            return result;
    }

    protected String getPojoJsonContentType(){
        return POJO_CONTENT_TYPE;
    }

    protected String getGzipJsonContentType(){
        return GZIP_CONTENT_TYPE;
    }

    protected Map<Transformer, Class<?>> getTransformers(){
        Map<Transformer, Class<?>> result = new HashMap<Transformer, Class<?>>();

        result.put(IdEnumTransformer.getInstance(), IdEnum.class);
        result.put(UUIDTransformer.getInstance(), UUID.class);

        return result;
    }

    /**
     * Send request to WebService
     * @param request request that created with method makeRequest
     * @return HttpResponse of WebService
     * @throws IOException
     * @throws ServerException
     */
    public HttpResponse doRequest(HttpUriRequest request) throws IOException, ServerException {

        // Fails with IOException, the same type as network errors, so callers handle a disabled
        // manager like a failed connection.
        if(!enabled) throw new IOException("WsManager is disabled");

        // Built only once: the timeout preference is in seconds, so the default 15 gives 15000 ms
        // for both connect and read. Changing the preference later has no effect while these
        // params are kept.
        if (httpParams == null) {
            httpParams = new BasicHttpParams();
            int timeout = prefs.getInt(C.prefs.HTTP_TIMEOUT, 15) * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
            HttpConnectionParams.setSoTimeout(httpParams, timeout);
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        }
        // A new client is made for each call; only the context, and with it the cookie store, is
        // shared.
        DefaultHttpClient client = new DefaultHttpClient(httpParams);
        client.getParams().setParameter(USER_AGENT, getUserAgent());

        HttpResponse result;
        try {
            // Registered before execute so that closeActiveConnections can shut the client down
            // mid-request; the finally block removes it whether the call succeeds or fails.
            activeConnections.add(client);
            result = client.execute(request, context);
            Logger.d(LOG_TAG, "response-status: " + result.getStatusLine().getStatusCode() + ", content-length: " + (result.getEntity() == null ? 0 : result.getEntity().getContentLength()));
        }
        catch (IllegalStateException e) {
            // Rethrown as IOException so callers see a single failure type for transport problems.
            throw new IOException(e.getMessage());
        }
        finally {
            activeConnections.remove(client);
        }

        // Server exception
        if (result.getStatusLine().getStatusCode() == 500) {
            // An empty body gives a null response and the exception no message.
            String message = getResponse(result, String.class);
            // The regex matches a literal backslash followed by n, turning escaped line breaks in
            // the body into real ones.
            throw new ServerException(message == null ? null : message.replaceAll("\\\\n", "\n"));
        }else if(result.getStatusLine().getStatusCode() == 404){
            // 404 and 408 raise IOExceptions with no message; every other status, including other
            // 4xx and 5xx codes, is returned to the caller unchanged.
            Logger.e(getClass().getSimpleName(), "404. " +request.getURI().toString());
            throw new IOException();
        } else if(result.getStatusLine().getStatusCode() == 408){
            Logger.w(getClass().getSimpleName(), "408 Request Timeout");
            throw new IOException();
        }

        return result;
    }

    /**
     * Cached after the first call, for example "2.1(21)/305 Maker/Model Android/4.4". A missing
     * version name shows as the text null, and a missing code or build number shows as 0.
     */
    private Object getUserAgent() {
        if (userAgent == null)
            userAgent = prefs.getString(C.prefs.APP_VERSION_NAME, null) + "(" + prefs.getInt(C.prefs.APP_VERSION_CODE, 0) + ")/" + prefs.getLong(C.prefs.APP_BUILD_NUMBER, 0)
                    + " " + Build.MANUFACTURER + "/" + Build.MODEL + " Android/" + Build.VERSION.RELEASE;
        return userAgent;
    }

    /**
     * Empties the shared store, so the next request is sent without cookies.
     */
    protected void clearCookies() {
        ((BasicCookieStore) context.getAttribute(ClientContext.COOKIE_STORE)).clear();
    }

    /**
     * Parse response and return object
     * @param response Object of response
     * @param clazz Class to parse
     * @param <R> Class to parse
     * @return Parsed object
     */
    public <R> R getResponse(HttpResponse response, Class<R> clazz) throws SocketTimeoutException {
        Object result;
        try {
            // A Content-Length of -1, meaning the length is unknown, is not treated as empty, so
            // such a body is still read.
            if (response.getEntity() == null || response.getEntity().getContentLength() == 0)
                result = null;
            else{
                InputStreamReader reader;
                //try uncompress
                if (response.containsHeader("Content-Type") && response.getFirstHeader("Content-Type").getValue().startsWith(GZIP_CONTENT_TYPE)) {
                    reader = new InputStreamReader(new GZIPInputStream(response.getEntity().getContent()));
                    Logger.d(LOG_TAG, "compressed json response");
                } else {
                    // With no charset given, the reader decodes with the platform default.
                    reader = new InputStreamReader(response.getEntity().getContent());
                }

                BufferedReader r  = new BufferedReader(reader);
                StringBuilder total = new StringBuilder();

                try{
                    // readLine strips line terminators, so the lines are joined with nothing
                    // between them.
                    for (String line = r.readLine(); line != null; line = r.readLine()) {
                        total.append(line);
                    }
                }catch (IllegalStateException e){
                    // The outer catch of Throwable wraps this IOException again in a
                    // RuntimeException.
                    throw new IOException(e.getMessage());
                }

                Logger.d(LOG_TAG, "response json [" + total.length() + "]: " + total.toString());

                JSONDeserializer<R> d = new JSONDeserializer<R>();
                configDeserializer(d);
                // A String target skips parsing and returns the raw text; doRequest uses this to
                // read 500 bodies.
                if (clazz == String.class){
                    result = total.toString();
                }else {
                    result = d.deserialize(total.toString(), clazz);
                }
            }
        } catch(SocketTimeoutException e){
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        return (R) result;
    }

    /**
     * Registers each factory for its class on the given deserializer, and runs on every
     * getResponse call.
     */
    protected void configDeserializer(JSONDeserializer deserializer) {
        Map<Class<?>, ObjectFactory> factories = getFactories();
        for (Class<?> clazz : factories.keySet()) {
            deserializer.use(clazz, factories.get(clazz));
        }
    }

    protected Map<Class<?>, ObjectFactory> getFactories(){
        Map<Class<?>, ObjectFactory> result = new HashMap<Class<?>, ObjectFactory>();
        result.put(Date.class, DateFactory.getInstance());
        // UUID values are handed to UUIDFactory's shared instance.
        result.put(UUID.class, UUIDFactory.getInstance());
        result.put(IdEnum.class, IdEnumFactory.getInstance());

        return result;
    }

    /**
     * stop all active connections
     */
    public void closeActiveConnections(){
        Logger.d(LOG_TAG, "closing all active connections");

        // Iterating a synchronizedList requires holding its lock by hand. Shutting down a client's
        // connection manager aborts any request it is still running.
        synchronized (activeConnections) {
            for (HttpClient connection : activeConnections){
                connection.getConnectionManager().shutdown();
            }
        }
        // A doRequest whose client was shut down still calls remove in its finally block, which
        // does nothing once the list is cleared.
        activeConnections.clear();
    }

    /**
     * Enable manager to do requests
     */
    public void enable() {
        Logger.d(LOG_TAG, "turn WsManager on");
        enabled = true;
    }

    /**
     * Disable manager to do requests
     */
    public void disable() {
        Logger.d(LOG_TAG, "turn WsManager off");
        enabled = false;
        // Besides blocking new calls, disabling also aborts requests that are already running.
        closeActiveConnections();
    }

    protected String getHttpAcceptLanguage() {
        // Computed once from the default locale: language "en" with country "US" gives "en-US",
        // and an empty country gives just "en". Later locale changes are not reflected.
        if (acceptLanguage == null) {
            Locale locale = Locale.getDefault();
            StringBuilder buf = new StringBuilder();
            String lang = locale.getLanguage();
            if (lang != null) {
                buf.append(lang);
                String country = locale.getCountry();
                if (country != null && country.length() > 0) {
                    buf.append("-");
                    buf.append(country);
                }
            }
            acceptLanguage = buf.toString();
        }
        return acceptLanguage;
    }
}
