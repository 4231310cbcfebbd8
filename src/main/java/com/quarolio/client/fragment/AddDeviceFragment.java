/*
 * Adds a peer by its carrier address. onCreateView reads the arguments, sets the title and hint
 * for a friend or a device, can show this user's own address and QR code, and wires the paste and
 * add buttons. The add button checks the text with parseAddress and the carrier's readiness, pops
 * this screen, and then add sends a friend request or a device request through CarrierMgr. Before
 * calling addHost, a device request sets the shared static Constants.KEY_ADD.
 */
package com.quarolio.client.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.common.Utility;

import org.ioex.carrier.exceptions.IOEXException;

/**
 * Adds a friend ("Device_Type" "ifri") or an X-Cloud device ("idev") by its carrier address, typed
 * or pasted either bare or as the QR text "<tag>$@<address>". With "Show_QRcode" true the own QR
 * code is shown as well, for the other side to add this user.
 */
public class AddDeviceFragment extends BaseFragment {

    private static final String TAG = "AddDeviceFragment";

    private static IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;
    /**
     * The tag that pasted QR text is compared against, and the choice between friend and device;
     * it defaults to the friend tag when the argument is missing.
     */
    private String mDeviceType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_device, container, false);

        mApp = (IoexClientApp) getContext().getApplicationContext();
        mCarrierMgr = mApp.getCarrierMgr();
        // getArguments() must not be null, so the fragment has to be created with an argument
        // bundle, even an empty one.
        mDeviceType = getArguments().getString("Device_Type", Constants.QR_TAG_FRI);
        boolean showQRCode = getArguments().getBoolean("Show_QRcode", false);
        boolean isFriend = mDeviceType.equals(Constants.QR_TAG_FRI);

        ((TextView) v.findViewById(R.id.title)).setText(isFriend ? R.string.label_add_friend : R.string.title_add_device);
        ((ImageView) v.findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An immediate pop, so the fragment is gone when the click returns.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        LinearLayout qrLayout = (LinearLayout) v.findViewById(R.id.qr_ll);
        if (showQRCode) {
            // The QR text always carries the friend tag, whatever this screen adds, and the
            // address is shown beside it as plain text.
            String address = mCarrierMgr.getSelfAddress();
            ((TextView) v.findViewById(R.id.address)).setText(address);
            try {
                ((ImageView) v.findViewById(R.id.qr_code)).setImageBitmap(
                        Utility.createQRCode(Constants.QR_TAG_FRI + Constants.QR_SPLITTER + address));
            } catch (WriterException e) {
                // If encoding fails, the image stays empty but the address text is still shown.
                e.printStackTrace();
            }
            qrLayout.setVisibility(View.VISIBLE);
        } else {
            qrLayout.setVisibility(View.GONE);
        }

        final EditText addressET = (EditText) v.findViewById(R.id.address_et);
        addressET.setHint(isFriend ? R.string.hint_friend_address : R.string.hint_device_address);

        Button pasteBtn = (Button) v.findViewById(R.id.paste_btn);
        pasteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboard.getPrimaryClip();
                // The clipboard may be empty or hold non-text data, and the field is then left as
                // it was.
                if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
                    addressET.setText(clip.getItemAt(0).getText());
                }
            }
        });

        Button addBtn = (Button) v.findViewById(R.id.add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed before parsing, so spaces and line breaks around a pasted address do not
                // count.
                String address = parseAddress(addressET.getText().toString().trim());
                if (address == null) {
                    Toast.makeText(getContext(), getResources().getString(R.string.msg_invalid_address),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Checked after the address, so a bad address is reported even while the carrier
                // is not ready.
                if (!mCarrierMgr.isCarrierReady()) {
                    Toast.makeText(getContext(), getResources().getString(R.string.carrier_not_ready),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Utility.hideKeyboard(getContext(), addressET);
                // The context and the greeting are both taken before the pop, so add needs nothing
                // from this fragment once it has left the stack.
                Context context = getContext().getApplicationContext();
                String hello = getResources().getString(R.string.friend_request_hello);

                // Back to the calling screen first: its receiver takes in the "added" broadcast
                // that follows once the other side accepts.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                add(context, address, hello);
            }
        });

        return v;
    }

    /**
     * The address in the text: the part after the QR splitter when the text carries a tag (which
     * must be this screen's tag), else the whole text. Null when there is none.
     */
    private String parseAddress(String text) {
        // Worked cases on a device screen: "<device tag><splitter> abc" gives abc; a friend tag
        // before the splitter gives null; a bare abc comes back as it is; nothing after the
        // splitter leaves an empty string and gives null.
        int split = text.indexOf(Constants.QR_SPLITTER);
        if (split >= 0) {
            if (!text.substring(0, split).equals(mDeviceType)) {
                return null;
            }
            // Only the first splitter counts, and everything after it, trimmed, is the address.
            text = text.substring(split + Constants.QR_SPLITTER.length()).trim();
        }
        return text.isEmpty() ? null : text;
    }

    private void add(Context context, String address, String hello) {
        if (Constants.DBG) Log.d(TAG, "add " + mDeviceType + ": " + address);
        try {
            // Only the device tag is tested, so any other type, including the friend default,
            // sends a friend request.
            if (mDeviceType.equals(Constants.QR_TAG_DEV)) {
                // Marks the next "friend added" as this device, so it is stored as one.
                Constants.KEY_ADD = Constants.KEY_ADD_DEVICE;
                mCarrierMgr.addHost(address, "carrier");
                Toast.makeText(context, context.getResources().getString(R.string.add_device_sent),
                        Toast.LENGTH_SHORT).show();
            } else {
                // A friend request shows no toast here when it succeeds.
                mCarrierMgr.addFriend(address, hello);
            }
        } catch (IOEXException e) {
            e.printStackTrace();
            // Both kinds of failure show their toast on the application context, which stays valid
            // after this screen is gone.
            Toast.makeText(context, context.getResources().getString(mDeviceType.equals(Constants.QR_TAG_DEV)
                    ? R.string.add_device_failed : R.string.add_friend_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Unlike the title-bar back button, this pop is queued rather than immediate.
        getFragmentManager().popBackStack();
        return true;
    }
}
