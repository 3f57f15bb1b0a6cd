package com.ralvalor.jprov.http.exception;

/**
 * What a ProvHttpException failed at.
 */
public enum ProvHttpErrorCode {
    //信任密钥库生成失败
    GENERATE_TRUST_KEYSTORE__ERROR,
    //HTTPS 配置错误
    HTTPS_CONFIG_ERROR,
    //SSL 上下文创建失败
    SSL_CONTEXT_ERROR,
    //连接或读写失败
    CONNECT_ERROR
}
