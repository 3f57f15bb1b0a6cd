package com.ralvalor.jprov.http.bean;

/**
 * Config of a plain HTTP client. It holds nothing of its own; ProvHttpsClientConfig adds SSL.
 */
public class ProvHttpClientConfig {
}
