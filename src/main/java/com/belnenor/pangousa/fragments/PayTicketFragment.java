/*
 * Lets the user pick a parking zone, enter or scan a ticket number, check it against the server
 * and then pay it. onResume loads the cities and flattens their zones into the shared zones list,
 * which the zone dialog shows. The send button asks the server to validate the ticket. A
 * confirmation dialog then either posts the payment or clears the form. onServiceSuccess handles
 * every reply by switching on the service that answered, using the shared selectedZone and the two
 * ticket fields. onActivityCreated must run before onResume, because it creates the request queue
 * and the Gson instance that the first request and its reply need.
 */
package com.belnenor.pangousa.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.abhi.barcode.frag.libv2.BarcodeFragment;
import com.abhi.barcode.frag.libv2.IScanResultHandler;
import com.abhi.barcode.frag.libv2.ScanResult;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.belnenor.pangousa.BarcodeScannerActivity;
import com.belnenor.pangousa.MainApplication;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.adapters.ZonesAdapter;
import com.belnenor.pangousa.models.City;
import com.belnenor.pangousa.models.PaymentInfo;
import com.belnenor.pangousa.models.RestError;
import com.belnenor.pangousa.models.WPSTicketData;
import com.belnenor.pangousa.models.Zone;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.RestErrorHandler;
import com.belnenor.pangousa.utils.VolleyService;
import com.belnenor.pangousa.utils.VolleyService.Services;
import com.belnenor.pangousa.utils.VolleyService.VolleyServiceListener;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class PayTicketFragment extends SherlockFragment implements
    VolleyServiceListener, IScanResultHandler {
  /**
   * Request code for the scanner activity; onActivityResult handles only results that carry this
   * code.
   */
  private final static int GET_BARCODE_REQUEST = 1;
  /* Formatter */
  private static NumberFormat feeFormatter = new DecimalFormat("#.##");
  /**
   * Prints the ticket's entry time in the short date-time style inside the payment confirmation
   * message.
   */
  private static DateTimeFormatter dtfWithLocale = DateTimeFormat.shortDateTime().withLocale(null);

  /* Globals */
  private PangoData pangoData;
  private RequestQueue requestQueue;
  private Gson gson;
  /**
   * Every zone of every city, rebuilt on each cities reply; the zone dialog's adapter is built
   * over this same list.
   */
  private ArrayList<Zone> zones = new ArrayList<Zone>();
  /**
   * Null until the user picks a zone in the dialog and again after resetFields; the send button
   * refuses to send while it is null.
   */
  private Zone selectedZone;
  /**
   * Kept as a field so the close and item listeners can dismiss it; each showZoneDialog call
   * replaces it with a new dialog.
   */
  private Dialog selectionDialog;
  /**
   * Non-null only while the embedded scanner is attached; isScannerShowing and hideScanner depend
   * on this.
   */
  private BarcodeFragment barcodeFragment;

  /* Layout Items */
  private ActionBar actionBar;
  private TextView zoneField;
  private View progressBarLayout;
  private Button sendButton, scanButton;
  /**
   * The ticket number is split across two fields, the first 10 characters and then the rest, and
   * they are joined again when sent.
   */
  private EditText ticketNumber, ticketNumber2;
  private RestErrorHandler restErrorHandler;

  public PayTicketFragment() {

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_pay_ticket, container, false);

    // Assumes the host activity is a SherlockFragmentActivity; any other host makes this cast
    // throw.
    actionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
    actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.pay_your_ticket)
        + "</font>"));

    zoneField = (TextView) v.findViewById(R.id.zoneWPS);
    progressBarLayout = v.findViewById(R.id.layout_progress_bar);
    scanButton = (Button) v.findViewById(R.id.scan_btn);
    sendButton = (Button) v.findViewById(R.id.send_btn);
    ticketNumber = (EditText) v.findViewById(R.id.ticket_num_text1);
    ticketNumber2 = (EditText) v.findViewById(R.id.ticket_num_text2);

    /* Zone field click */
    zoneField.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showZoneDialog();
      }
    });

    // Moves focus to the second field as soon as the first holds 10 characters, so typing the 10th
    // digit jumps ahead.
    ticketNumber.addTextChangedListener(new TextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      public void afterTextChanged(Editable s) {
        if (ticketNumber.getText().length() == 10) {
          ticketNumber2.requestFocus();
        }
      }
    });

    /* Scan button click */
    scanButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // On API levels above KitKat a separate activity scans and returns its result through
        // onActivityResult. Otherwise a BarcodeFragment is embedded in barcode_container and
        // answers through scanResult. Both paths decode only ITF codes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
          Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
          intent.putExtra(BarcodeScannerActivity.EXTRA_FORMATS, new int[]{BarcodeScannerActivity.ITF});
          startActivityForResult(intent, GET_BARCODE_REQUEST);
        } else {
          barcodeFragment = new BarcodeFragment();
          barcodeFragment.setScanResultHandler(PayTicketFragment.this);
          Collection<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
          formats.add(BarcodeFormat.ITF);
          barcodeFragment.setDecodeFor(formats);
          getChildFragmentManager().beginTransaction().add(R.id.barcode_container, barcodeFragment)
              .commit();
        }
      }
    });

    /* Send button click */
    sendButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The zone is checked first, then the lengths: at least 10 characters in the first field
        // and 2 in the second, so the shortest accepted number has 12 characters.
        if (selectedZone == null)
          Toast.makeText(getActivity(), R.string.fill_zone, Toast.LENGTH_SHORT).show();
        else if (ticketNumber.getText().length() < 10 || ticketNumber2.getText().length() < 2) {
          Toast.makeText(getActivity(), R.string.fill_ticket, Toast.LENGTH_SHORT).show();
        } else {
          JSONObject jsonObject = new JSONObject();
          try {
            jsonObject.put("zone_id", selectedZone.code);
            jsonObject.put("ticketNumber",
                ticketNumber.getText().toString() + ticketNumber2.getText().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          // The progress bar stays visible until onServiceSuccess or onServiceError hides it.
          setProgressBarVisibility(true);
          requestQueue.add(VolleyService.createVolleyRequest(
              VolleyService.Services.GET_WPS_TICKET_DATA, jsonObject, PayTicketFragment.this));

        }
      }
    });
    return v;
  }

  /**
   * Runs before onResume, so the queue, Gson and error handler exist before initUI sends its first
   * request.
   */
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    gson = new Gson();
    pangoData = PangoData.getInstance();
    requestQueue = MainApplication.getRequestQueue();
    restErrorHandler = new RestErrorHandler(getActivity());
  }



  @Override
  public void onResume() {
    super.onResume();
    // The zone list is fetched again on every resume, not only once.
    initUI();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Removes the embedded scanner when the fragment pauses and clears barcodeFragment, so the
    // next resume starts without it.
    if (isScannerShowing()) {
      hideScanner();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any other request code, or a cancelled scan, is passed to the superclass; an OK result is
    // expected to carry the barcode extra.
    if (requestCode == GET_BARCODE_REQUEST && resultCode == Activity.RESULT_OK) {
      String barcode = data.getStringExtra(BarcodeScannerActivity.EXTRA_BARCODE);
      // The first 10 characters go to the first field and the rest to the second, the same split
      // as in scanResult. A shorter code fills the first field only, and the send check asks for
      // the rest.
      ticketNumber.setText(barcode.substring(0, Math.min(10, barcode.length())));
      ticketNumber2.setText(barcode.substring(Math.min(10, barcode.length())));
    } else
      super.onActivityResult(requestCode, resultCode, data);
  }

  public boolean isScannerShowing() {
    return barcodeFragment != null;
  }

  /**
   * Requires barcodeFragment to be non-null; both callers check isScannerShowing first.
   */
  public void hideScanner() {
    getChildFragmentManager().beginTransaction().remove(barcodeFragment).commit();
    barcodeFragment = null;
  }

  private void setProgressBarVisibility(boolean visible) {
    progressBarLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * The reply is handled in the GET_WPS_CITIES_AND_ZONE case of onServiceSuccess, which refills
   * zones.
   */
  private void initUI() {
    setProgressBarVisibility(true);
    requestQueue.add(VolleyService.createVolleyRequest(
        VolleyService.Services.GET_WPS_CITIES_AND_ZONE, null, this));
  }

  /**
   * Builds a new dialog over the zones list as it is now; if the cities reply has not arrived yet,
   * the list can be empty.
   */
  private void showZoneDialog() {
    // Creating the zone selection dialog
    selectionDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
    selectionDialog.setContentView(R.layout.dialog_zone_list);
    selectionDialog.getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    EditText editText = (EditText) selectionDialog.findViewById(R.id.zone_list_edit_text);

    // The list of zones
    ListView listViewZones = (ListView) selectionDialog.findViewById(R.id.listview_zone);

    ImageView close_zone_dialog = (ImageView) selectionDialog.findViewById(R.id.close_zone_dialog);
    close_zone_dialog.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        selectionDialog.dismiss();
      }
    });


    final ZonesAdapter zonesAdapter = new ZonesAdapter(getActivity(), zones);
    listViewZones.setAdapter(zonesAdapter);

    listViewZones.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // The zone is read from the adapter at the clicked position, not from zones directly, and
        // becomes the one sent with the ticket.
        selectedZone = (Zone) adapter.getItemAtPosition(position);
        zoneField.setText(selectedZone.name);
        selectionDialog.dismiss();
      }
    });

    editText.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {
        // The search text is lowercased in the default locale before the adapter filters on it.
        String text = editText.getText().toString().toLowerCase(Locale.getDefault());
        zonesAdapter.filter(text);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
    });

    selectionDialog.show();

  }

  @Override
  public void onServiceSuccess(Services service, String response) {
    // hide the progress bar
    setProgressBarVisibility(false);
    // The progress bar is hidden first, whatever service answered.
    switch (service) {
      case GET_WPS_CITIES_AND_ZONE: // list of zones of wps
        // A TypeToken gives Gson the generic list type. Two cities with 3 and 2 zones produce 5
        // zones, and the city level is dropped.
        Type collectionType = new TypeToken<ArrayList<City>>() {}.getType();
        ArrayList<City> cities = gson.fromJson(response, collectionType);
        // Cleared before refilling, so repeated resumes do not duplicate zones.
        zones.clear();
        for (City city : cities) {
          for (Zone zone : city.zones)
            zones.add(zone);
        }
        break;
      case GET_WPS_TICKET_DATA: // Response of ticket validation from server
        WPSTicketData ticketData;
        boolean valid;
        // Any failure here counts as an invalid ticket and shows the generic dialog: malformed
        // JSON, a missing "consulta" object, or a null parse result, which throws when read.
        try {
          ticketData =
              gson.fromJson(new JSONObject(response).getJSONObject("consulta").toString(),
                  WPSTicketData.class);
          valid = ticketData.ticketValido;
        } catch (Exception e) {
          AlertUtil.showDecoratedDialog(getActivity(), R.string.ticket_not_valid, null, R.string.ok,
              null, null, null);
          resetFields();
          break;
        }
        // For a rejected ticket the dialog shows the server's validation message, and the form is
        // cleared.
        if (!valid) {
          AlertUtil.showDecoratedDialog(getActivity(), R.string.ticket_not_valid,
              ticketData.mensagemValidacao, R.string.ok, null, null, null);
          resetFields();
          break;
        }
        // One listener serves both buttons: BUTTON1 sends the payment, and any other button clears
        // the form.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON1) // Yes
            {
              JSONObject jsonObject = new JSONObject();
              try { // send again with new request to the server to get payment request
                jsonObject.put("zone_id", selectedZone.code);
                jsonObject.put("ticketNumber",
                    ticketNumber.getText().toString() + ticketNumber2.getText().toString());
                // The fee comes in hundredths and is sent as a decimal amount: 250 becomes 2.5.
                jsonObject.put("amount", ticketData.tarifa / 100.0);
              } catch (JSONException e) {
                e.printStackTrace();
              }
              setProgressBarVisibility(true);
              requestQueue.add(VolleyService.createVolleyRequest(
                  VolleyService.Services.POST_WPS_TICKET_DATA, jsonObject,
                  PayTicketFragment.this));
            } else
              // No
              resetFields();

            dialog.dismiss();
          }
        };
        // The arguments must match the placeholders of ticket_confirm_message in order: the fee,
        // the currency symbol from the user's system info, the garage and the entry time in the
        // default time zone. With the "#.##" pattern a fee of 250 prints as "2.5" and 1200 as
        // "12".
        String message =
            String.format(getResources().getString(R.string.ticket_confirm_message), feeFormatter
                .format(ticketData.tarifa / 100.0), pangoData.getPangoUser().getSysInfo().currencySymbol,
                ticketData.garagem, dtfWithLocale.print(new DateTime(ticketData.dataDeEntrada,
                    DateTimeZone.getDefault())));
        AlertUtil.showDecoratedDialog(getActivity(), R.string.ticket_valid, message, R.string.ok,
            R.string.cancel, listener, listener);
        break;
      // Reply to the payment request sent from the confirmation dialog.
      case POST_WPS_TICKET_DATA:
        PaymentInfo payment;
        boolean paid;
        // A reply with malformed JSON or no "pagamento" object shows a payment error and clears
        // the form.
        try {
          payment =
              gson.fromJson(new JSONObject(response).getJSONObject("pagamento").toString(),
                  PaymentInfo.class);
          paid = payment.ticketPago;
        } catch (Exception e) {
          AlertUtil.createCustomDialog(getActivity(), R.string.error_title, R.string.payment_error,
              true, R.string.ok);
          resetFields();
          break;
        }
        // The form is cleared when the result dialog is confirmed, whether or not the ticket was
        // paid.
        DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            resetFields();
            dialog.dismiss();
          }
        };
        // The title depends on the paid flag, and the body is the server's own message.
        AlertUtil.showDecoratedDialog(getActivity(),
            paid ? R.string.ticket_paid : R.string.ticket_not_paid, payment.mensagem,
            R.string.ok, null, listener2, null);
        break;
    }

  }

  /**
   * Every failed request ends here. The fields are not cleared, so the user can send again.
   */
  @Override
  public void onServiceError(Services service, VolleyError error) {
    setProgressBarVisibility(false);
    RestError restError =
        RestError.getRestErrorFromResponse(error, service.name());
    restErrorHandler.handlePangoRestError(restError, false);

  }

  /**
   * Callback of the embedded scanner, with the same 10-character split as onActivityResult: a
   * 12-character code gives 10 characters in the first field and 2 in the second. The scanner is
   * then removed.
   */
  @Override
  public void scanResult(ScanResult result) {
    String barcode = result.getRawResult().getText();
    ticketNumber.setText(barcode.substring(0, Math.min(10, barcode.length())));
    ticketNumber2.setText(barcode.substring(Math.min(10, barcode.length())));
    if (isScannerShowing())
      hideScanner();
  }

  /**
   * Clears the zone choice and both ticket fields; the loaded zones list is kept.
   */
  private void resetFields() {
    selectedZone = null;
    zoneField.setText("");
    ticketNumber.setText("");
    ticketNumber2.setText("");
  }
}
