/*
 * Shows the coupons fetched from the server and handles revealing and redeeming each one. When the
 * activity is created it queues a GET_COUPONS request on the shared Volley queue, with the
 * fragment as listener. On success the JSON array is parsed with Gson and a CouponsAdapter is
 * installed; the adapter listens for clicks on each row's flipper card and its Redeem button.
 * Tapping the front of a card reports the click to the server before flipping it. Redeem builds
 * currentRequest and opens the barcode scanner; onActivityResult then adds the scanned code and
 * sends REDEEM_COUPON, whose reply appears in a dialog.
 */
package com.belnenor.pangousa.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.BarcodeScannerActivity;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.models.Coupon;
import com.belnenor.pangousa.models.RestError;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.AnimationFactory;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.VolleyService;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponsFragment extends SherlockFragment implements
        VolleyService.VolleyServiceListener {

    /**
     * Replaced as a whole by the parsed server list; the adapter keeps its own reference to that
     * same list.
     */
    private List<Coupon> coupons = new ArrayList<Coupon>();
    private Gson gson;
    private ProgressBar progressBar;
    private ListView couponsList;
    private RequestQueue queue;
    private RestErrorHandler restErrorHandler;
    private ActionBar actionBar;
    /**
     * Ties the startActivityForResult call in the Redeem click to the check in onActivityResult.
     */
    private static final int GET_BARCODE_REQUEST = 1;
    /**
     * Bundle key under which currentRequest is saved as JSON text.
     */
    private static final String CURRENT_REQUEST_KEY = "current_request";
    /**
     * Redemption payload built in the adapter's Redeem click. It is held here (and in the saved
     * state) across the scanner activity round trip so that onActivityResult can add the scanned
     * value and send it.
     */
    private JSONObject currentRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restErrorHandler = new RestErrorHandler(getActivity());
        queue = MainApplication.getRequestQueue();
        gson = new Gson();
        // Restores the pending redemption payload if the fragment was recreated while the scanner
        // was open; a malformed string only prints a stack trace and leaves currentRequest null.
        if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_REQUEST_KEY)) {
            try {
                currentRequest = new JSONObject(savedInstanceState.getString(CURRENT_REQUEST_KEY));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before Redeem has been tapped, so onCreate finds no key and
        // currentRequest stays null.
        if (currentRequest != null)
            outState.putString(CURRENT_REQUEST_KEY, currentRequest.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_coupons, container, false);
        couponsList = (ListView) v.findViewById(R.id.listView_coupons);
        progressBar = (ProgressBar) v.findViewById(R.id.ProgressBar);
        // The cast assumes the host is a SherlockFragmentActivity; the title is set only when that
        // activity has an action bar.
        actionBar = ((SherlockFragmentActivity) getActivity())
                .getSupportActionBar();
        if (actionBar != null) {
            // Html.fromHtml turns the title into styled text wrapped in a white font span.
            actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.cupons) + "</font>"));
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list stays hidden until the coupon response or an error arrives.
        setProgressBarVisibility(true);
        // The fragment is the listener, so the result returns to onServiceSuccess or
        // onServiceError tagged GET_COUPONS.
        queue.add(VolleyService.createVolleyRequest(
                VolleyService.Services.GET_COUPONS, null, this));
    }

    /**
     * Shows exactly one of the two views: true shows the spinner and removes the list, false does
     * the reverse. GONE means the hidden view takes no layout space.
     */
    private void setProgressBarVisibility(boolean visibility) {
        progressBar.setVisibility((visibility ? ProgressBar.VISIBLE
                : ProgressBar.GONE));
        couponsList.setVisibility((!visibility ? ListView.VISIBLE
                : ListView.GONE));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the scanner's result is handled; any result code other than RESULT_OK sends nothing
        // and leaves currentRequest as it was.
        if (requestCode == GET_BARCODE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    String barcode = data.getStringExtra(BarcodeScannerActivity.EXTRA_BARCODE);
                    // Adds the scanned value to the payload built at Redeem time, so
                    // currentRequest must already be set by the adapter's click or restored in
                    // onCreate.
                    currentRequest.put("CodeValue", barcode);
                    queue.add(VolleyService.createVolleyRequest(
                            VolleyService.Services.REDEEM_COUPON,
                            currentRequest, CouponsFragment.this));
                    setProgressBarVisibility(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    public void onServiceSuccess(VolleyService.Services service, String response) {
        // The spinner is hidden first, whichever service answered.
        setProgressBarVisibility(false);

        // Responses that arrive after the fragment is detached are otherwise ignored, since
        // building the adapter and the dialog needs an activity.
        if (getActivity() != null) {
            switch (service) {
                case GET_COUPONS:
                    // The anonymous TypeToken subclass keeps the generic type ArrayList<Coupon>,
                    // so Gson builds Coupon elements rather than plain maps.
                    Type collectionType = new TypeToken<ArrayList<Coupon>>() {
                    }.getType();
                    coupons = gson.fromJson(response, collectionType);
                    // Each GET_COUPONS success creates a new adapter wrapping the freshly parsed
                    // list.
                    couponsList.setAdapter(new CouponsAdapter(
                            R.layout.list_item_coupon, coupons));
                    break;
                case REDEEM_COUPON:
                    try {
                        // The reply must be a JSON object with a "message" string; if the key is
                        // missing or the body is not JSON, no dialog appears and only a stack
                        // trace is printed.
                        String message = new JSONObject(response)
                                .getString("message");
                        AlertUtil.createCustomDialog(getActivity(),
                                R.string.app_name, message, true, R.string.ok)
                                .show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                default:
                    break;
            }
        }
    }

    @Override
    public void onServiceError(VolleyService.Services service, VolleyError error) {
        setProgressBarVisibility(false);
        if (getActivity() != null) {
            switch (service) {
                case GET_COUPONS:
                case REDEEM_COUPON:
                    setProgressBarVisibility(false);
                    // Builds a RestError from the Volley error, labelled with the service's enum
                    // name, and hands it to the shared handler with false passed as is.
                    RestError restError = RestError.getRestErrorFromResponse(
                            error, service.name());
                    restErrorHandler.handlePangoRestError(restError, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * View holder kept as the row's tag, so recycled rows skip the findViewById lookups.
     */
    class CouponHolder {
        ImageView couponImageSmall;
        ImageView couponImage;
        TextView organization;
        TextView title;
        TextView description;
        View couponTextLayout;
        View barcodeContainer;
        Button redeem;
        WebView barcodeWebview;
        ViewFlipper viewFlipper;
    }

    /**
     * Binds coupons to flippable rows. A single adapter instance is the click listener for every
     * row's flipper and Redeem button; onClick tells them apart by view id and reads the image id
     * or the coupon from the view's tag.
     */
    class CouponsAdapter extends ArrayAdapter<Coupon> implements
            View.OnClickListener {

        private List<Coupon> coupons;
        private PangoData pangoData;
        private RequestQueue queue;

        public CouponsAdapter(int resource, List<Coupon> coupons) {
            super(CouponsFragment.this.getActivity(), resource, coupons);
            this.coupons = coupons;
            pangoData = PangoData.getInstance();
            queue = MainApplication.getRequestQueue();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Coupon coupon = coupons.get(position);
            CouponHolder holder = null;

            // A new row is inflated and its listeners are wired once; a recycled row reuses the
            // holder stored in its tag.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.list_item_coupon, parent, false);
                holder = new CouponHolder();
                holder.viewFlipper = (ViewFlipper) row
                        .findViewById(R.id.viewFlipper);
                holder.couponImageSmall = (ImageView) row
                        .findViewById(R.id.coupon_image_small);
                holder.couponImage = (ImageView) row
                        .findViewById(R.id.coupon_image);
                holder.organization = (TextView) row
                        .findViewById(R.id.organization);
                holder.title = (TextView) row.findViewById(R.id.coupon_title);
                holder.description = (TextView) row
                        .findViewById(R.id.coupon_description);
                holder.couponTextLayout = row
                        .findViewById(R.id.coupon_text_container);
                holder.barcodeContainer = row.findViewById(R.id.barcode);
                holder.redeem = (Button) row.findViewById(R.id.redeem);
                holder.barcodeWebview = (WebView) row
                        .findViewById(R.id.barcodeWebview);
                holder.barcodeWebview.setVerticalScrollBarEnabled(false);
                holder.barcodeWebview.setHorizontalScrollBarEnabled(false);
                
                // Final copy so the anonymous touch listener can reach this row's flipper.
                final CouponHolder holderCopy = holder;
                // A tap on the barcode web view flips the coupon like a tap on the card
                holder.barcodeWebview.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean result = false;
                        // ACTION_UP falls through into ACTION_CANCEL, so both return true and
                        // consume the gesture; only UP forwards a click to the flipper. Down and
                        // move events return false.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                                holderCopy.viewFlipper.performClick();
                            case MotionEvent.ACTION_CANCEL:
                                result = true;
                                break;
                            default:
                                break;
                        }
                        return result;
                    }
                });
                // Here "this" is the adapter, whose onClick handles both the flipper and the
                // Redeem button.
                holder.viewFlipper.setOnClickListener(this);
                holder.redeem.setOnClickListener(this);
                row.setTag(holder);
            } else {
                holder = (CouponHolder) row.getTag();
                // A recycled row left on a face other than the first is advanced with showNext;
                // clearing the animations first makes the switch instant.
                if (holder.viewFlipper.getDisplayedChild() != 0) {
                    holder.viewFlipper.setInAnimation(null);
                    holder.viewFlipper.setOutAnimation(null);
                    holder.viewFlipper.showNext();
                }
            }
            // The flipper's tag holds the coupon's image_id as an Integer, which onClick casts
            // back and reports.
            holder.viewFlipper.setTag(Integer.valueOf(coupon.image_id));

            // Spaces in the image URL become %20 before Picasso loads it, for example "a b.png"
            // becomes "a%20b.png"; no other characters are escaped.
            Picasso.with(getContext())
                    .load(coupon.large_image.replace(" ", "%20"))
                    .into(holder.couponImageSmall);
            Picasso.with(getContext())
                    .load(coupon.small_image.replace(" ", "%20"))
                    .into(holder.couponImage);

            holder.organization.setText(coupon.organizationName);

            // The text block is hidden only when both title and description are empty; if just one
            // is present, both are set and the empty one shows blank.
            if (TextUtils.isEmpty(coupon.Title)
                    && TextUtils.isEmpty(coupon.description))
                holder.couponTextLayout.setVisibility(View.GONE);
            else {
                holder.title.setText(coupon.Title);
                holder.description.setText(coupon.description);
                holder.couponTextLayout.setVisibility(View.VISIBLE);
            }

            // Three cases. A barcode-redeem coupon gets a Redeem button carrying the coupon in its
            // tag. Otherwise a non-empty QR_Image is shown in the web view. Otherwise the barcode
            // area is hidden. Each branch sets the visibility of the views it uses because rows
            // are recycled.
            if (coupon.getRedemptiontype() == Coupon.Redemptiontype.BARCODEREDEEM) {
                holder.barcodeContainer.setVisibility(View.VISIBLE);
                holder.barcodeWebview.setVisibility(View.GONE);
                holder.redeem.setVisibility(View.VISIBLE);
                holder.redeem.setTag(coupon);
            } else if (!TextUtils.isEmpty(coupon.QR_Image)) {
                holder.barcodeContainer.setVisibility(View.VISIBLE);
                holder.redeem.setVisibility(View.GONE);
                holder.barcodeWebview.setVisibility(View.VISIBLE);
                // Loads a small HTML page with a null base URL that centres QR_Image as an image
                // at full height.
                holder.barcodeWebview.loadDataWithBaseURL(null,
                        "<div align='center'>"
                                + "<img height='100%' src='"
                                + coupon.QR_Image
                                + "''"
                                + "/>"
                                + "</div>", "text/html", "utf-8", null);
            } else
                holder.barcodeContainer.setVisibility(View.GONE);

            return row;
        }

        /**
         * Sends the request with a null listener, so no callback follows; if a put throws,
         * whatever fields were already added are still sent.
         */
        private void reportClick(int id) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", id);
                jsonObject.put("lat", pangoData.getUserLat());
                jsonObject.put("lng", pangoData.getUserLon());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            queue.add(VolleyService.createVolleyRequest(
                    VolleyService.Services.REPORT_COUPON_CLICK, jsonObject, null));
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.viewFlipper:
                    // The click is reported only when flipping away from the first child, so
                    // flipping back is not reported again.
                    if (((ViewFlipper) v).getDisplayedChild() == 0) {
                        reportClick((Integer) v.getTag());
                    }
                    AnimationFactory.flipTransition((ViewFlipper) v,
                            AnimationFactory.FlipDirection.RIGHT_LEFT);
                    break;
                case R.id.redeem:
                    try {
                        Coupon coupon = (Coupon) v.getTag();
                        // Each Redeem tap replaces any earlier payload; the fragment field keeps
                        // it until the scan result arrives.
                        currentRequest = new JSONObject();
                        currentRequest.put("imageID", coupon.image_id);
                        currentRequest.put("userID", coupon.userID);
                        currentRequest.put("LocationID", coupon.LocationID);
                        currentRequest.put("lat", pangoData.getUserLat());
                        currentRequest.put("lng", pangoData.getUserLon());

                        Intent intent = new Intent(getContext(),
                                BarcodeScannerActivity.class);
                        // Barcode formats the scanner should accept
                        intent.putExtra(
                                BarcodeScannerActivity.EXTRA_FORMATS,
                                new int[]{BarcodeScannerActivity.ITF, BarcodeScannerActivity.CODE_128,
                                        BarcodeScannerActivity.CODE_39, BarcodeScannerActivity.QR_CODE});
                        // ArrayAdapter has no startActivityForResult, so this resolves to the
                        // fragment's method and the result returns to the fragment's
                        // onActivityResult.
                        startActivityForResult(intent, GET_BARCODE_REQUEST);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns a completed tap on the view it is attached to into performClick on the wrapped
     * ViewGroup, using the same UP-then-CANCEL fall-through as the inline listener in getView.
     */
    class WebViewClickListener implements View.OnTouchListener {
        private ViewGroup vg;

        public WebViewClickListener(ViewGroup vg) {
            this.vg = vg;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    sendClick();
                case MotionEvent.ACTION_CANCEL:
                    result = true;
                    break;
                default:
                    break;
            }
            return result;
        }

        public void sendClick() {
            vg.performClick();
        }
    }

}
