/*
 * Callers cast the Object to the type their sheet delivers.
 */
package com.jalrenex.helper;

/**
 * Result of a picker sheet: a City from BottomSheetCity, or the sorted post list from
 * BottomSheetSortList.
 */
public interface ResponseListener {
    void response(Object object);
}
