/*
 * Shows an info screen with the stored user's name, phone and account number, the help-desk phone,
 * and two rows that open the terms of service and FAQ addresses through a view intent.
 * onCreateView inflates the layout and sets a white action-bar title. onActivityCreated then lets
 * the sliding menu open by a swipe anywhere, takes the shared PangoData instance and fills the
 * views, and initUI needs both the view and that instance.
 */
package com.belnenor.pangousa.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;

public class AboutFragment extends SherlockFragment {

    private ActionBar actionBar;
    private View view;
    private PangoData pangoData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_info_layout, container, false);

        actionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
        // The title is wrapped in a font tag and passed through Html.fromHtml so it shows in
        // white.
        actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.info) + "</font>"));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        pangoData = PangoData.getInstance();
        
        initUI();
    }
    void initUI() {
        TextView textViewCustomerCare = (TextView) view.findViewById(R.id.textViewCustomerCare);
        TextView textViewUserName = (TextView) view.findViewById(R.id.textViewUserName);
        TextView textViewNumber = (TextView) view.findViewById(R.id.textViewNumber);
        TextView textViewAccountNumber = (TextView) view.findViewById(R.id.textViewAccountNumber);

        LinearLayout terms_of_use_ll = (LinearLayout) view.findViewById(R.id.terms_of_use_ll);
        terms_of_use_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is read when the row is tapped, so it follows the stored user's
                // system info as it is at that moment.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(pangoData.getPangoUser().getSysInfo().TermsOfServiceURL));
                startActivity(i);
            }
        });
        LinearLayout faq_ll = (LinearLayout) view.findViewById(R.id.faq_ll);
        faq_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uri = pangoData.getPangoUser().getSysInfo().FAQUrl;
                // The FAQ address is trimmed first, so stray spaces around it don't end up in the
                // parsed Uri.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.trim()));
                startActivity(i);
            }
        });

        textViewCustomerCare.setText(pangoData.getPangoUser().getSysInfo().helpDeskPhoneNumber);
        textViewUserName.setText(pangoData.getPangoUser().getFirst_name() + " " + pangoData.getPangoUser().getLast_name());
        // String.valueOf turns the prefix into text first, so it is joined in front of the phone
        // number rather than added to it should both be numbers.
        textViewNumber.setText(String.valueOf(pangoData.getPangoUser().getPrefix()) + pangoData.getPangoUser().getPhoneNumber());
        // Appending an empty string passes text, so setText shows the number instead of reading an
        // int as a string resource id.
        textViewAccountNumber.setText(pangoData.getPangoUser().getAccount_num() + "");
    }
}
