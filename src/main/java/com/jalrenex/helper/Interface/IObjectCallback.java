package com.jalrenex.helper.Interface;

/**
 * Receives a single result, tagged with the endpoint it came from. The data may be null.
 */
public interface IObjectCallback {
    <T> void response(String api_name, T data);
}
