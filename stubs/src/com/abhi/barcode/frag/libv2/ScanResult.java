// Stand-in for the barcode scanner library's scan result: wraps zxing's result.
package com.abhi.barcode.frag.libv2;

import com.google.zxing.Result;

public class ScanResult {

    private final Result rawResult;

    public ScanResult(Result rawResult) {
        this.rawResult = rawResult;
    }

    public Result getRawResult() {
        return rawResult;
    }
}
