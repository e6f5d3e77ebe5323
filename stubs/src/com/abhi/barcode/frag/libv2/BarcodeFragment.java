// Stand-in for the camera barcode scanner fragment (a device): shows a plain view and decodes with zxing the frames handed to decodeFrame.
package com.abhi.barcode.frag.libv2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public class BarcodeFragment extends Fragment {

    /** ITF lengths accepted besides zxing's defaults (longer codes are accepted anyway). */
    private static final int[] ITF_LENGTHS = {2, 4, 6, 8, 10, 12, 14};

    private IScanResultHandler scanResultHandler;
    private Collection<BarcodeFormat> decodeFormats;

    public BarcodeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the library fragment, which opens the camera, shows its live preview and scans
        // it, this stub shows only a black view and decodes nothing until a frame is passed to
        // decodeFrame.
        View view = new View(getActivity());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    public void setScanResultHandler(IScanResultHandler scanResultHandler) {
        this.scanResultHandler = scanResultHandler;
    }

    /** The formats to look for; all of zxing's until this is called. */
    public void setDecodeFor(Collection<BarcodeFormat> decodeFormats) {
        this.decodeFormats = decodeFormats;
    }

    /** Decodes one camera frame; on success the handler gets the result. Returns whether a code was found. */
    public boolean decodeFrame(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (decodeFormats != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
            if (decodeFormats.contains(BarcodeFormat.ITF)) {
                hints.put(DecodeHintType.ALLOWED_LENGTHS, ITF_LENGTHS);
            }
        }
        Result result;
        try {
            result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (NotFoundException e) {
            return false;
        }
        if (scanResultHandler != null) {
            scanResultHandler.scanResult(new ScanResult(result));
        }
        return true;
    }
}
