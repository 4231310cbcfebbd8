/*
 * Shows a choice between high and standard video resolution, backed by the "userinfo" preferences
 * file, and saves each pick back to it. onAttach stores the context first. onCreateView then uses
 * that context to open the preferences, looks up the radio buttons and calls initView. initView
 * checks the button that matches the stored value and attaches click listeners that write the new
 * value.
 */
package com.quarolio.client.fragment

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import com.quarolio.client.R

class SettingsHomeFragment: BaseFragment() {
    val TAG = "SettingsHomeFragment"

    lateinit var mUserInfoSP: SharedPreferences
    lateinit var mContext: Context
    lateinit var resolutionRadioGroup: RadioGroup
    lateinit var highResolutionRadioBtn: RadioButton
    lateinit var standardResolutionRadioBtn: RadioButton


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) : View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_settings_home, container, false)

        // mContext is set in onAttach, which runs before onCreateView. Reading it before then
        // would throw, because it is lateinit.
        mUserInfoSP = mContext.getSharedPreferences("userinfo", Context.MODE_PRIVATE)

        // The buttons must be looked up before initView runs, since initVideoSettings reads these
        // lateinit fields.
        getComponents(rootView)
        initView()

        return rootView
    }


    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The !! throws if the framework passes a null context.
        mContext = context!!
    }

    fun getComponents(rootView: View) {
        resolutionRadioGroup = rootView.findViewById(R.id.resolution_radioGroup)
        highResolutionRadioBtn = rootView.findViewById(R.id.high_resolution_radioButton)
        standardResolutionRadioBtn = rootView.findViewById(R.id.standard_resolution_radioButton)
    }

    fun initView() {
        initVideoSettings()
    }

    fun initVideoSettings() {
        // A missing key falls back to "standard_resolution". Any stored value other than
        // "high_resolution" also checks the standard button.
        val setting = mUserInfoSP.getString("video_resolution_setting", "standard_resolution")
        if(setting == "high_resolution"){
            highResolutionRadioBtn.isChecked = true
        }else{
            standardResolutionRadioBtn.isChecked = true
        }

        // Each click writes the value with commit(), which saves synchronously.
        highResolutionRadioBtn.setOnClickListener{
            mUserInfoSP.edit().putString("video_resolution_setting", "high_resolution").commit()
        }
        standardResolutionRadioBtn.setOnClickListener{
            mUserInfoSP.edit().putString("video_resolution_setting", "standard_resolution").commit()
        }

    }




}
