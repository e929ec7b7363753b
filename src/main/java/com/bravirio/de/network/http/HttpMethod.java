package com.bravirio.de.network.http;

/**
 * The HTTP methods the API requests use; toString gives the name RequestSender sends.
 */
public enum HttpMethod {
    GET,
    POST,
    PUT
}
