/*
 * Start screen with two buttons, each opening a WalletFragment for a different wallet page URL
 * passed as the "bundle_wallet_url" argument. onClick replaces the main_content container and
 * records the change on the back stack under "tag_wallet". That is what lets WalletFragment's
 * popBackStack return here. onBackPressed returns false, leaving the back key to the default
 * handling.
 */
package com.quarolio.client.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quarolio.client.R;

public class WalletHomeFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "WalletHomeFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_home, container, false);
        Button mnemonicBtn = (Button) view.findViewById(R.id.mnemonic_btn);
        mnemonicBtn.setOnClickListener(this);
        Button keystoreBtn = (Button) view.findViewById(R.id.keystore_btn);
        keystoreBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        WalletFragment walletFragment = new WalletFragment();
        Bundle bundle = new Bundle();
        // An id other than the two buttons leaves the Bundle empty, and WalletFragment would then
        // use its default URL. Only these two buttons register this listener.
        switch (v.getId()) {
            case R.id.keystore_btn:
                bundle.putString("bundle_wallet_url", "https://www.exchange.example/wallet_k/index/mainnet");
                break;
            case R.id.mnemonic_btn:
                bundle.putString("bundle_wallet_url", "https://www.exchange.example/wallet_m/index/mainnet");
                break;
        }
        walletFragment.setArguments(bundle);
        transaction.replace(R.id.main_content, walletFragment, "tag_wallet");
        transaction.addToBackStack("tag_wallet");
        transaction.commit();
    }

    @Override
    public boolean onBackPressed() {
        // back pressed => handle normal back
        return false;
    }
}
