package com.ralvalor.jprov.https;

/**
 * The methods a GMHttpsServer context accepts and a GMHttpsClient sends.
 */
public enum GMHttpsMethod {
    GET, POST
}
