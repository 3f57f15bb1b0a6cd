/*
 * Shared constants: the separator that joins paired signing and encryption keystore paths and
 * passwords, and the PKIX manager factory name.
 */
package com.ralvalor.jprov.constant;

public class ProvConstant {
    //双证书分割符
    public static final String DOUBLE_CERTIFICATE_SEPARATOR = ";";

    //密钥管理工厂名称
    public static final String KEY_MANAGER_FACTORY_NAME = "PKIX";

    public final static String HOST = "203.0.113.68";
    public final static Integer PORT = 6666;
    public final static Integer RSA_PORT = 7777;
}
