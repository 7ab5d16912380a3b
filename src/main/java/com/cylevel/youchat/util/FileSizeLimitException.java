package com.cylevel.youchat.util;

/**
 * Custom {@link Exception} for when a file is too large
 */
public class FileSizeLimitException extends Exception {
}
