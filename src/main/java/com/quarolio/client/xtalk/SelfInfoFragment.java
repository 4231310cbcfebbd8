/*
 * Builds the profile screen once in onCreateView from the carrier manager's own name, id and
 * address. The address, prefixed with QR_TAG_FRI and QR_SPLITTER, is encoded as the QR image. The
 * on-screen back button pops the back stack immediately. The back key goes through onBackPressed,
 * which pops it asynchronously and reports the key as handled.
 */
package com.quarolio.client.xtalk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.common.Utility;
import com.quarolio.client.fragment.BaseFragment;

/**
 * The own X-Talk profile: name, carrier id, carrier address and the QR code others scan to add
 * this user. Opened only while the carrier is ready.
 */
public class SelfInfoFragment extends BaseFragment {

    /**
     * Static, so it is shared by all instances; every onCreateView sets it again from the current
     * context.
     */
    private static IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_self_info, container, false);

        mApp = (IoexClientApp) getContext().getApplicationContext();
        mCarrierMgr = mApp.getCarrierMgr();
        ((TextView) v.findViewById(R.id.title)).setText(R.string.title_self_info);

        ((ImageView) v.findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        // The name must be non-null; an empty name leaves the avatar letter blank, and otherwise
        // the avatar shows the name's first character.
        String name = mCarrierMgr.getSelfName();
        String address = mCarrierMgr.getSelfAddress();
        ((TextView) v.findViewById(R.id.self_avatar)).setText(name.isEmpty() ? "" : name.substring(0, 1));
        ((TextView) v.findViewById(R.id.name)).setText(name);
        ((TextView) v.findViewById(R.id.id)).setText(mCarrierMgr.getSelfId());
        ((TextView) v.findViewById(R.id.address)).setText(address);
        // A failed QR encoding only prints the trace; the screen still shows, without the code
        // image.
        try {
            ((ImageView) v.findViewById(R.id.qr_code)).setImageBitmap(
                    Utility.createQRCode(Constants.QR_TAG_FRI + Constants.QR_SPLITTER + address));
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public boolean onBackPressed() {
        getFragmentManager().popBackStack();
        // Returning true tells the caller the back key was handled here.
        return true;
    }
}
