package com.torsaza.framework.os.android.thirdpartyreader.util;

/**
 * Result of one Wo reader request made through RuqestUtlisWoReader: the parsed model
 * (TokenResult, BookContent, BookDetailModel ...), a status code, or null on failure.
 */
public interface IRequestCallBack {
    void getResult(Object result);
}
