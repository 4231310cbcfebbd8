/*
 * Shows a screen with a single select-file button whose tap only pops a short toast saying the
 * feature is not enabled yet; the fragment registers itself as that button's click listener in
 * onCreateView.
 */
package com.quarolio.client.xsearching;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.quarolio.client.R;
import com.quarolio.client.fragment.BaseFragment;

public class XSearchingFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "WalletHomeFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_x_searching, container, false);
        Button button = (Button)(view.findViewById(R.id.select_file_btn));
        button.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the select-file button is wired to this listener, so any other id is ignored.
        if(id == R.id.select_file_btn) {
            Toast.makeText(getContext(), getResources().getString(R.string.feature_not_enabled_yet), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
