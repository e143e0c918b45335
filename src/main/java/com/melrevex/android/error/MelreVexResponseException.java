package com.melrevex.android.error;

/**
 * Unchecked error of the API requests; the request classes rethrow it as it is.
 */
public class MelreVexResponseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
