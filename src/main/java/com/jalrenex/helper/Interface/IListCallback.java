package com.jalrenex.helper.Interface;

import java.util.List;

/**
 * Receives a list result, tagged with the endpoint it came from. The list may be null on failure.
 */
public interface IListCallback {
    <T> void response(String api_name, List<T> list);
}
