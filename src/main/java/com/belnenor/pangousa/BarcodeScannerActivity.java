/*
 * Hosts a barcode-scanning fragment, limits it to formats the caller picks by index, and returns
 * the first decoded text to the caller as an activity result.
 */
package com.belnenor.pangousa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.abhi.barcode.frag.libv2.BarcodeFragment;
import com.abhi.barcode.frag.libv2.IScanResultHandler;
import com.abhi.barcode.frag.libv2.ScanResult;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.Collection;

public class BarcodeScannerActivity extends FragmentActivity implements IScanResultHandler {

	/**
	 * These values are indexes into barcodeFormats and must stay in the same order as that array.
	 */
	public static final int ITF = 0;
	public static final int QR_CODE = 1;
	public static final int CODE_39 = 2;
	public static final int CODE_128 = 3;

	public static final String EXTRA_FORMATS = "formats";
	public static final String EXTRA_BARCODE = "barcode";
	private BarcodeFragment fragment;
	private static final BarcodeFormat[] barcodeFormats = {
			BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39, BarcodeFormat.CODE_128
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_ticket);

		fragment = (BarcodeFragment) getSupportFragmentManager().findFragmentById(R.id.sample);
		fragment.setScanResultHandler(this);

		// Each entry must be 0 to 3; for example {1, 3} limits decoding to QR_CODE and CODE_128.
		// Without this extra the fragment keeps its own default formats.
		int[] chosenTypes = getIntent().getIntArrayExtra(EXTRA_FORMATS);
		if (chosenTypes != null) {
			Collection<BarcodeFormat> chosenFormats = new ArrayList<BarcodeFormat>();
			for (int chosenType : chosenTypes) {
				chosenFormats.add(barcodeFormats[chosenType]);
			}
			fragment.setDecodeFor(chosenFormats);
		}
	}

	@Override
	public void scanResult(ScanResult rawResult) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_BARCODE, rawResult.getRawResult().getText());
		setResult(RESULT_OK, intent);
		// Finishing after one result means only the first scan is returned.
		finish();
	}

}
