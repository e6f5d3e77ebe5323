// Stand-in for the barcode scanner library's result handler.
package com.abhi.barcode.frag.libv2;

public interface IScanResultHandler {
    void scanResult(ScanResult result);
}
