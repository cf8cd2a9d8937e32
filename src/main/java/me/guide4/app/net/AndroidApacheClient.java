/*
 * Adapter that lets Retrofit send its requests through a caller-supplied Apache HttpClient such as
 * MyHttpClient.
 */
package me.guide4.app.net;

import org.apache.http.client.HttpClient;

import retrofit.client.ApacheClient;

/**
 * Retrofit client running its requests through the given Apache HttpClient.
 */
public class AndroidApacheClient extends ApacheClient {

    public AndroidApacheClient(HttpClient client) {
        super(client);
    }
}
