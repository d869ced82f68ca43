/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.mideria.download;

public class DownloadMarker {
}
