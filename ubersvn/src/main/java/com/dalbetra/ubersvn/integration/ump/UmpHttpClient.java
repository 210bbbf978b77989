package com.dalbetra.ubersvn.integration.ump;

import com.dalbetra.ubersvn.integration.ump.exceptions.ManagedPaymentsException;
import com.dalbetra.ubersvn.integration.ump.exceptions.UmpAuthException;
import com.dalbetra.ubersvn.integration.ump.exceptions.UmpConnectionException;
import com.dalbetra.ubersvn.integration.ump.exceptions.UmpParseException;
import com.dalbetra.ubersvn.ump.common.UmpRestResponseCodes;
import com.dalbetra.ubersvn.ump.common.dto.UmpDTO;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Calls the REST services of the UMP (licensing and billing) server. Requests send form data
 * ({@code application/x-www-form-urlencoded}); a GET reply is a JSON data transfer object (see
 * {@link UmpJsonSerializer}), the other replies are plain text (a key, or "updated"). The reply
 * codes of {@link UmpRestResponseCodes} become exceptions: 401 an {@link UmpAuthException}, 404 on a
 * GET a {@link ManagedPaymentsException} (nothing there), any other failure, and a server that
 * cannot be reached, an {@link UmpConnectionException} that says why.
 */
public class UmpHttpClient {

    private static final int TIMEOUT_MILLIS = 30000;

    private static final CloseableHttpClient client = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS)
                    .setSocketTimeout(TIMEOUT_MILLIS).build())
            .build();

    /**
     * @return the object the server sent, or null when it sent none (204)
     * @throws ManagedPaymentsException if the server has no such object (404)
     */
    public static UmpDTO get(String uri)
            throws ManagedPaymentsException, UmpConnectionException, UmpParseException, UmpAuthException {
        HttpGet request;
        try {
            request = new HttpGet(uri);
        } catch (IllegalArgumentException e) {
            throw new UmpConnectionException("Not a UMP address: " + uri, e);
        }
        Reply reply = execute(request);
        if (reply.status == UmpRestResponseCodes.NotFound) {
            throw new ManagedPaymentsException("Not found in UMP: " + uri + ": " + reply.body);
        }
        String body = check(request, reply);
        return body.isEmpty() ? null : UmpJsonSerializer.deserialize(body);
    }

    /**
     * Posts the form.
     *
     * @return the text the server replied
     */
    public static String postForm(String uri, List<NameValuePair> formParams)
            throws UmpConnectionException, UmpParseException, UmpAuthException {
        return sendForm(new HttpPost(uri), formParams);
    }

    /**
     * Puts the form (replaces what the server keeps at the address).
     *
     * @return the text the server replied
     */
    public static String sendForm(String uri, List<NameValuePair> formParams)
            throws UmpConnectionException, UmpParseException, UmpAuthException {
        return sendForm(new HttpPut(uri), formParams);
    }

    /**
     * @return the text the server replied
     */
    public static String delete(String uri) throws UmpConnectionException, UmpParseException, UmpAuthException {
        HttpDelete request = new HttpDelete(uri);
        return check(request, execute(request));
    }

    private static String sendForm(HttpEntityEnclosingRequestBase request, List<NameValuePair> formParams)
            throws UmpConnectionException, UmpParseException, UmpAuthException {
        request.setEntity(new UrlEncodedFormEntity(formParams, StandardCharsets.UTF_8));
        return check(request, execute(request));
    }

    /** A reply's status code and text. */
    private static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Reply execute(HttpRequestBase request) throws UmpConnectionException, UmpParseException {
        try (CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            return new Reply(response.getStatusLine().getStatusCode(), body);
        } catch (ParseException e) {
            throw new UmpParseException("Unreadable reply to " + describe(request) + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new UmpConnectionException("The UMP server is not available (" + describe(request) + "): "
                    + e.getMessage(), e);
        }
    }

    /**
     * @return the reply's text when the request succeeded
     */
    private static String check(HttpRequestBase request, Reply reply)
            throws UmpConnectionException, UmpAuthException {
        if (reply.status == UmpRestResponseCodes.Ok || reply.status == UmpRestResponseCodes.NoContent) {
            return reply.body.trim();
        }
        if (reply.status == UmpRestResponseCodes.NotAuthorized) {
            throw new UmpAuthException();
        }
        throw new UmpConnectionException("UMP answered " + reply.status + " to " + describe(request) + ": "
                + reply.body, null);
    }

    private static String describe(HttpRequestBase request) {
        return request.getMethod() + " " + request.getURI();
    }
}
