/*
 * Takes a pairing code typed by the user, posts it to the server, and, depending on the answer,
 * shows either a form to name and describe one found device or a checkable list of devices behind
 * an agent, then posts the chosen add request. Network work runs in three AsyncTask subclasses
 * that share the activity's fields: CheckPinCode fills mAddingType, mDeviceBdid, mAgentUniqueId
 * and mDevices, which the Add button handler and ViewAdapter read later on the UI thread. Each
 * task opens its request through openConnection, which stores the connection in the shared
 * mHttpURLConnection field that the task then writes to and reads from. The base URL and bearer
 * token come from the "dms_sp" preferences, loaded in onCreate before any request can start.
 * Visibility helpers switch between the entry, single-device and agent-list groups of views, and
 * "start over" and the dialog buttons return the screen to its entry state.
 */
package com.brarovex.dmssetupwizard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brarovex.dmssetupwizard.utils.SingleClickListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddByBDIDActivity extends AppCompatActivity {

    public static final String TAG = "AddByBDIDActivity";
    /**
     * Written by each task's doInBackground at its start. onPostExecute reads it to tell a missing
     * network apart from a server or parse failure, since both end in the same failure result.
     */
    boolean mNetworkState;
    /**
     * Non-null while the no-network dialog is showing. showNoNetworkPrompt checks it so that
     * repeated failures do not stack dialogs, and the dialog's OK button clears it.
     */
    AlertDialog mNoNetworkPrompt = null;
    SharedPreferences mSp;
    View mCustomActionBarView;
    /**
     * Both default to "" when the preference is absent. Endpoint paths such as
     * "v1/device/check/pincode" are appended to mApiUrl as-is, so no separator is inserted between
     * the two.
     */
    String mAuthToken = "";
    String mApiUrl = "";
    /**
     * Set by CheckPinCode only for adding type 2. AddAgentDevices sends it as
     * local_agent_unique_id.
     */
    String mAgentUniqueId = "";
    /**
     * The "devices" array from a type-2 check response. Each object gains a boolean "checked" key,
     * which the row checkboxes and the select/unselect handlers read and write.
     */
    JSONArray mDevices = null;
    /**
     * Stays -1 until a check response is parsed. Value 1 picks the single-device flow and 2 picks
     * the agent flow, both in onPostExecute and in the Add handler. For any other value, neither
     * branch runs.
     */
    int mAddingType = -1;
    /**
     * The unique_id strings of the ticked agent devices. Its size drives the selected counter and
     * the Add colour, and it is sent as a JSON array when Add is tapped.
     */
    ArrayList<String> mAddDevicesList = new ArrayList<>();
    ViewAdapter mViewAdapter;

    TextView mGoToQRCode, mBdidDescriptionTitle;
    TextView mBdidDescription, mDeviceName, mDeviceDescription, mAgentDevicesSelectedNum;
    EditText mBdidEditText, mDeviceNameEdit;
    EditText mDeviceDescriptionEdit;
    TextView mStartOver, mDeviceFoundTitle, mAdd, mSelectAll, mUnselectAll;
    TextView mBdidTitle;
    Button mCheckBdid;
    LinearLayout mBdidFirstDescription, mBdidSecondDescription;
    View mDeviceFoundLine;
    ListView mDmsDeviceList;
    /**
     * The bdid returned for a single device. It is cleared as soon as AddDevice is started, so the
     * next add request needs a new successful check.
     */
    String mDeviceBdid = "";
    /**
     * Shared by all three tasks and replaced on every openConnection call.
     */
    HttpURLConnection mHttpURLConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_by_bdid);

        // findView must run before any view is touched. initActionBar fills
        // mAgentDevicesSelectedNum, which findView does not look up.
        findView();
        getSharedPreference();
        initActionBar();

        // The check button starts disabled. The watcher below enables it once the field holds at
        // least one character; a single space counts.
        mCheckBdid.setEnabled(false);
        mBdidEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() >= 1) {
                    mCheckBdid.setEnabled(true);
                } else {
                    mCheckBdid.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Launches the ZXing scanner with AddByQrCodeActivity as the capture screen, limited to QR
        // codes, using camera 0 with the beep off. This activity is finished right after the scan
        // is started.
        mGoToQRCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new IntentIntegrator(AddByBDIDActivity.this).setCaptureActivity(AddByQrCodeActivity.class)
                        .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                        .setPrompt("")
                        .setCameraId(0).setBeepEnabled(false).initiateScan();
                finish();
            }
        });

        mCheckBdid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Entry is locked while the request runs. CheckPinCode's onPostExecute unlocks it
                // again on any failure result.
                mBdidEditText.setEnabled(false);
                mCheckBdid.setEnabled(false);

                // execute() passes no parameters; the code travels in the task's constructor
                // instead.
                new CheckPinCode(mBdidEditText.getText().toString()).execute();
            }
        });

        mAdd.setOnClickListener(new SingleClickListener() {
            public void performClick(View v) {
                // Branches on the adding type stored by the last parsed check response.
                switch (mAddingType) {
                    case 1: // single device
                        // The name is trimmed but the description is not. A name of only spaces
                        // has length 0 and is rejected, while spaces in a description count toward
                        // its limit.
                        String deviceName = mDeviceNameEdit.getText().toString().trim();
                        String description = mDeviceDescriptionEdit.getText().toString();
                        boolean nameIsValid = true, descriptionIsValid = true;
                        // A valid name has 1 to 32 characters after trimming. For example, "Lobby"
                        // passes, and a 33-character name shows the name error.
                        if (deviceName.length() < 1 || deviceName.length() > 32) {
                            nameIsValid = false;
                        }
                        if (description.length() > 150) {
                            descriptionIsValid = false;
                        }
                        // When both fields are invalid, the name error takes precedence, because
                        // the description error is only reached in the final branch.
                        if (nameIsValid && descriptionIsValid && !TextUtils.isEmpty(mDeviceBdid)) {
                            new AddDevice(mDeviceBdid, deviceName, description).execute();
                            mDeviceBdid = "";
                        } else if (!nameIsValid) {
                            new android.app.AlertDialog.Builder(AddByBDIDActivity.this)
                                    .setMessage(R.string.device_name_error)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Log.d(TAG, "Dialog OK!!");
                                        }
                                    }).show();
                        } else {
                            new android.app.AlertDialog.Builder(AddByBDIDActivity.this)
                                    .setMessage(R.string.description_error)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Log.d(TAG, "Dialog OK!!");
                                        }
                                    }).show();
                        }

                        break;
                    case 2: // agent with devices
                        // Nothing is sent while no device is ticked; the Add text is grey in that
                        // state.
                        if (mAddDevicesList.size() > 0) {
                            // The ids are sent as a JSON array of strings, for example
                            // ["id1","id2"].
                            JSONArray macs = new JSONArray(mAddDevicesList);
                            new AddAgentDevices(macs).execute();
                        }
                        break;
                }
            }
        });

        // Returns the screen to entry state. Clearing the code fires the watcher, which disables
        // the check button, and the explicit calls below then re-enable the field and keep the
        // button off.
        mStartOver.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCustomActionBarView.setVisibility(View.GONE);
                mBdidEditText.setText("");
                switchDescriptionGroup(View.VISIBLE);
                switchDeviceFoundGroup(View.GONE);
                switchAgentFoundGroup(View.GONE);

                mBdidEditText.setEnabled(true);
                mCheckBdid.setEnabled(false);

            }
        });


        // Both handlers are attached only when their view was found in the layout.
        if (mSelectAll != null) {
            mSelectAll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // The list is emptied before every id is added again, so ids ticked
                        // earlier by hand are not stored twice.
                        mAddDevicesList.clear();
                        int deviceCount = mDevices.length();
                        if (deviceCount >= 0) {

                            // The counter shows the full device count; for example, 5 devices show
                            // as 5 selected.
                            mAgentDevicesSelectedNum.setText(getString(R.string.QRcode_selected, String.valueOf(deviceCount)));
                        } else {
                            mAgentDevicesSelectedNum.setText(getString(R.string.QRcode_selected, "0"));
                        }

                        // Each item is marked checked so that the rebuilt rows draw ticked. Its id
                        // is added so that Add sends all of them.
                        for (int i = 0; i < mDevices.length(); i++) {
                            mDevices.getJSONObject(i).put("checked", true);
                            mAddDevicesList.add(mDevices.getJSONObject(i).getString("unique_id"));
                        }

                        mSelectAll.setVisibility(View.GONE);
                        mUnselectAll.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A new adapter makes every visible row bind again from the items' "checked"
                    // values. Each row drops its listener before setting its tick, so this does
                    // not feed back into mAddDevicesList.
                    mViewAdapter = new ViewAdapter();
                    mDmsDeviceList.setAdapter(mViewAdapter);

                    mAdd.setTextColor(getResources().getColor(R.color.text_default));
                }
            });
        }


        if (mUnselectAll != null) {
            mUnselectAll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        mAgentDevicesSelectedNum.setText(getString(R.string.QRcode_selected, "0"));
                        // Each device's id is removed from the list. remove(Object) drops only the
                        // first matching entry.
                        for (int i = 0; i < mDevices.length(); i++) {
                            mDevices.getJSONObject(i).put("checked", false);
                            mAddDevicesList.remove(mDevices.getJSONObject(i).getString("unique_id"));
                        }
                        mUnselectAll.setVisibility(View.GONE);
                        mSelectAll.setVisibility(View.VISIBLE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mViewAdapter = new ViewAdapter();
                    mDmsDeviceList.setAdapter(mViewAdapter);
                    // Grey Add text marks that nothing is selected.
                    mAdd.setTextColor(getResources().getColor(R.color.grey_text));
                }
            });
        }
    }


    private void findView() {
        mBdidEditText = findViewById(R.id.bdid_enter);
        mStartOver = findViewById(R.id.start_over);
        mAdd = findViewById(R.id.add_device);
        mSelectAll = findViewById(R.id.select_all);
        mUnselectAll = findViewById(R.id.unselect_all);
        mGoToQRCode = findViewById(R.id.go_to_qr_code_scan);
        mCheckBdid = findViewById(R.id.bdid_check);
        mBdidDescriptionTitle = findViewById(R.id.bdid_description_title);
        mBdidDescription = findViewById(R.id.bdid_description);
        mDeviceName = findViewById(R.id.device_name);
        mDeviceDescription = findViewById(R.id.device_description);
        mDeviceNameEdit = findViewById(R.id.bdid_device_name);
        mDeviceDescriptionEdit = findViewById(R.id.bdid_device_description);
        // Lets a long description scroll inside the field.
        mDeviceDescriptionEdit.setMovementMethod(ScrollingMovementMethod.getInstance());
        mBdidFirstDescription = findViewById(R.id.first_description);
        mBdidSecondDescription = findViewById(R.id.second_description);
        mBdidTitle = findViewById(R.id.bdid_prompt);
        mDeviceFoundLine = findViewById(R.id.device_found_line);
        mDeviceFoundTitle = findViewById(R.id.device_found);
        mDmsDeviceList = findViewById(R.id.bdid_device_list);

    }

    /**
     * The custom action bar view holds the "selected" counter. It is hidden until the agent flow
     * shows it.
     */
    private void initActionBar() {
        getSupportActionBar().setTitle(R.string.add_new_device);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.cancel_ic);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbr_custom_view);
        mCustomActionBarView = getSupportActionBar().getCustomView();
        // The counter lives in the action bar, not in the content layout, so it is looked up here
        // rather than in findView.
        mAgentDevicesSelectedNum = mCustomActionBarView.findViewById(R.id.actionbar_custom_description);
    }


    /**
     * Reads the base URL and token once. Changes made to the preferences afterwards are not seen
     * until the activity is created again.
     */
    private void getSharedPreference() {
        mSp = getSharedPreferences("dms_sp", MODE_PRIVATE);
        mApiUrl = mSp.getString("api_url", "");
        mAuthToken = mSp.getString("token", "");
    }

    /**
     * Builds and connects a JSON POST with the auth headers. The caller writes the body afterwards
     * through getOutputStream. An IOException here, including a malformed URL built from an empty
     * base URL, is only logged and leaves the field with its previous value. The caller's own
     * catch block then handles the failure that follows.
     */
    private void openConnection(String url) {
        try {
            mHttpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            mHttpURLConnection.setRequestMethod("POST");
            mHttpURLConnection.setDoInput(true);
            mHttpURLConnection.setDoOutput(true);
            mHttpURLConnection.setRequestProperty("Content-Type", "application/json");
            mHttpURLConnection.setRequestProperty("Accept", "application/json");
            mHttpURLConnection.setRequestProperty("Key", "YOUR_API_KEY");
            // The token from preferences is sent as a bearer credential; an empty token sends
            // "Bearer " alone.
            mHttpURLConnection.setRequestProperty("Authorization", "Bearer " + mAuthToken);
            mHttpURLConnection.connect();
        } catch (IOException e) {
            Log.e(TAG, "IO Exception");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the cancel icon set in initActionBar; tapping it closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called on the worker thread at the start of each task. It returns true only when there is an
     * active network and it reports itself connected.
     */
    private boolean checkAndUpdateNetworkState() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The dialog cannot be cancelled, so mNoNetworkPrompt is only reset through the OK button.
     */
    private void showNoNetworkPrompt() {
        if (mNoNetworkPrompt == null) {
            mNoNetworkPrompt = new AlertDialog.Builder(AddByBDIDActivity.this)
                    .setMessage(R.string.login_error_network_not_available)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mNoNetworkPrompt = null;
                        }
                    }).setCancelable(false).show();
        }
    }

    /**
     * The single-device group shares the line, title, description, start-over and Add views with
     * the agent group. Hiding either group therefore also hides these shared views, so calls must
     * be ordered with the group to be shown last.
     */
    private void switchDeviceFoundGroup(int state) {
        mDeviceFoundLine.setVisibility(state);
        mDeviceFoundTitle.setVisibility(state);
        mBdidDescription.setVisibility(state);
        mDeviceName.setVisibility(state);
        mDeviceNameEdit.setVisibility(state);
        mDeviceDescription.setVisibility(state);
        mDeviceDescriptionEdit.setVisibility(state);
        mStartOver.setVisibility(state);
        mAdd.setVisibility(state);

    }

    /**
     * Unselect-all is only ever hidden here. Which of the two select buttons is visible is left to
     * the selection handlers.
     */
    private void switchAgentFoundGroup(int state) {
        mDmsDeviceList.setVisibility(state);
        mDeviceFoundLine.setVisibility(state);
        mDeviceFoundTitle.setVisibility(state);
        mBdidDescription.setVisibility(state);
        mStartOver.setVisibility(state);
        mAdd.setVisibility(state);
        mSelectAll.setVisibility(state);
        if (state == View.GONE)
            mUnselectAll.setVisibility(state);
    }

    /**
     * The entry-state explanation and the link to QR scanning; hidden once a check succeeds.
     */
    private void switchDescriptionGroup(int state) {
        mBdidDescriptionTitle.setVisibility(state);
        mBdidFirstDescription.setVisibility(state);
        mBdidSecondDescription.setVisibility(state);
        mGoToQRCode.setVisibility(state);
    }


    /**
     * Returns 200 on a parsed success, 2001 when the server asks for permission, 401 on an invalid
     * token, or -1 for every other outcome, including no network and any exception.
     */
    private class CheckPinCode extends AsyncTask<String, Integer, Integer> {

        String mPinCode;
        String mPreloadDeviceName;

        private CheckPinCode(String pinCode) {
            this.mPinCode = pinCode;
        }


        @Override
        protected Integer doInBackground(String... url) {
            // The shared flag is written from the worker thread and read later in onPostExecute.
            mNetworkState = checkAndUpdateNetworkState();
            int pinCodeState = -1;
            if (mNetworkState) {
                String apiUrl = mApiUrl + "v1/device/check/pincode";
                // Function to open connection
                openConnection(apiUrl);
                try {
                    //In:
                    JSONObject param = new JSONObject();
                    param.put("pincode", mPinCode);
                    Log.d(TAG, "[CheckPinCode] response = " + param);
                    // Writing the body and closing the stream completes the request before the
                    // response code is read.
                    OutputStream os = mHttpURLConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(param.toString());
                    writer.flush();
                    writer.close();
                    os.close();

                    //Out:
                    int responseCode = mHttpURLConnection.getResponseCode();

                    // Only a 200 response is parsed; any other status leaves pinCodeState at -1
                    // unless it is 401.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        Log.d(TAG, "[CheckPinCode] HTTP OK ");
                        InputStream responseStream = mHttpURLConnection.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(responseStream));
                        StringBuilder response = new StringBuilder();
                        String responseLine = null;

                        while ((responseLine = br.readLine()) != null) {
                            // The lines are joined with "\n" so that the body parses as one JSON
                            // text.
                            response.append(responseLine + "\n");
                        }

                        Log.d(TAG, "[CheckPinCode] response = " + response);
                        //Parsing response
                        JSONObject apiResponse = new JSONObject(response.toString());
                        // result_code is checked before adding_type. A 2001 inside a 200 response
                        // returns 2001, which makes onPostExecute show the permission dialog
                        // instead of a device.
                        int resultCode = apiResponse.getInt("result_code");
                        // 2001: permission needed
                        if (2001 == resultCode) {
                            Log.d(TAG, "[CheckPinCode] PERMISSION_NEEDED");
                            return 2001;
                        }

                        // Stored on the activity before the switch, so the value survives even if
                        // a later getter throws and the task returns -1.
                        mAddingType = apiResponse.getInt("adding_type");

                        switch (mAddingType) {
                            case 1: // single device
                                // Type 1 carries one "device" object whose bdid and name prefill
                                // the form.
                                JSONObject preloadDevice = apiResponse.getJSONObject("device");
                                mDeviceBdid = preloadDevice.getString("bdid");
                                mPreloadDeviceName = preloadDevice.getString("name");

                                break;
                            case 2: // agent with devices
                                // Type 2 carries the agent id and its devices. Each device starts
                                // unchecked, matching the empty selection set in onPostExecute.
                                mAgentUniqueId = apiResponse.getString("local_agent_unique_id");
                                mDevices = apiResponse.getJSONArray("devices");
                                for (int i = 0; i < mDevices.length(); i++)
                                    mDevices.getJSONObject(i).put("checked", false);
                                break;
                        }
                        Log.d(TAG, "[CheckPinCode] HTTP OK ");
                        // 200 is returned only when parsing got this far; a missing key throws
                        // first and the result stays -1.
                        pinCodeState = responseCode;
                    } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Log.e(TAG, "[CheckPinCode] Error 401: Invalid access token");
                        // The activity is finished from the worker thread. The 401 result still
                        // reaches onPostExecute, which treats it like any other failure and shows
                        // the invalid-code snackbar when the network was up.
                        finish();
                        return HttpURLConnection.HTTP_UNAUTHORIZED;
                    } else {
                        Log.e(TAG, "[CheckPinCode] Error Code = " + mHttpURLConnection.getResponseCode());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // -1 is returned both with no network and after a failed request. onPostExecute tells
            // these apart with mNetworkState.
            return pinCodeState;
        }

        @Override
        protected void onPostExecute(Integer state) {
            super.onPostExecute(HttpURLConnection.HTTP_OK);

            // state is unboxed here for the comparison with the int constants.
            if (state == HttpURLConnection.HTTP_OK) {
                switchDescriptionGroup(View.GONE);
                switch (mAddingType) {
                    case 1: // single device
                        switchDeviceFoundGroup(View.VISIBLE);
                        mBdidEditText.setEnabled(false);
                        // The code field shows the server's bdid. The check button is disabled
                        // after setText because the code-field watcher re-enables it for any
                        // non-empty text.
                        mBdidEditText.setText(mDeviceBdid);
                        mCheckBdid.setEnabled(false);
                        // The watcher is added after the name is prefilled, so the prefill itself
                        // does not recolour Add.
                        mDeviceNameEdit.setText(mPreloadDeviceName);
                        mDeviceNameEdit.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void beforeTextChanged(CharSequence s, int start,
                                                          int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start,
                                                      int before, int count) {
                                // The colour only reflects whether the name is empty. The 1–32
                                // length rule is checked when Add is tapped.
                                if (s.length() >= 1) {
                                    mAdd.setTextColor(getResources().getColor(R.color.text_default));
                                } else {
                                    mAdd.setTextColor(getResources().getColor(R.color.grey_text));

                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }

                        });

                        // Clears any description left from an earlier device.
                        mDeviceDescriptionEdit.setText("");
                        break;
                    case 2: // agent with devices
                        mBdidTitle.setText(R.string.bdid_agent_pairing_code_title);
                        // The action bar counter is only shown in the agent flow; "start over"
                        // hides it again.
                        mCustomActionBarView.setVisibility(View.VISIBLE);
                        mAdd.setTextColor(getResources().getColor(R.color.grey_text));
                        // The count starts at 0 because every item was marked unchecked during
                        // parsing; ids ticked after an earlier check are dropped with it.
                        mAddDevicesList.clear();
                        mAgentDevicesSelectedNum.setText(getString(R.string.QRcode_selected, "0"));
                        // The title shows the number of devices found; for example, 4 devices give
                        // a count of 4.
                        mDeviceFoundTitle.setText(getString(R.string.agent_found_title, String.valueOf(mDevices.length())));
                        mBdidDescription.setText(getString(R.string.agent_found_description));
                        switchAgentFoundGroup(View.VISIBLE);

                        mBdidEditText.setEnabled(false);
                        mCheckBdid.setEnabled(false);
                        // A fresh adapter binds the new mDevices array, which getCount reads
                        // directly.
                        mViewAdapter = new ViewAdapter();
                        mDmsDeviceList.setAdapter(mViewAdapter);
                        break;
                }
            } else if (state == 2001) {

                // Entry is re-enabled only through the OK button, because the dialog cannot be
                // cancelled.
                new AlertDialog.Builder(AddByBDIDActivity.this)
                        .setTitle(getString(R.string.permission_needed))
                        .setMessage(getString(R.string.permission_needed_content))
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mBdidEditText.setEnabled(true);
                                mCheckBdid.setEnabled(true);
                            }
                        })
                        .show();
            } else {
                // -1 with no network opens the no-network prompt. Any other failure shows the
                // invalid-code snackbar. Both paths unlock entry for a retry.
                if (!mNetworkState) {
                    showNoNetworkPrompt();
                } else {
                    Snackbar.make(findViewById(R.id.bdid_check), R.string.bdid_invalid_bdid, Snackbar.LENGTH_LONG).show();
                    Log.d(TAG, "[CheckPinCode] Error");
                }
                mBdidEditText.setEnabled(true);
                mCheckBdid.setEnabled(true);
            }
        }

    }

    /**
     * Returns true only on a 200 response. On any other outcome, the failure dialog shows
     * mAddErrorMessage.
     */
    private class AddDevice extends AsyncTask<String, Integer, Boolean> {

        /**
         * mAddErrorMessage stays "" when the error body cannot be read or parsed, so the failure
         * dialog then shows a title with an empty message.
         */
        String mBdid, mAddDeviceName, mAddDescription, mAddErrorMessage = "";

        private AddDevice(String bdid, String deviceName, String description) {
            mBdid = bdid;
            mAddDeviceName = deviceName;
            mAddDescription = description;
        }

        @Override
        protected Boolean doInBackground(String... url) {
            mNetworkState = checkAndUpdateNetworkState();
            if (mNetworkState) {
                // The body is {"bdid", "device_name", "description"}, with the name already
                // trimmed by the Add handler.
                String apiUrl = mApiUrl + "v1/device/add/new";
                openConnection(apiUrl);

                try {
                    JSONObject param = new JSONObject();
                    param.put("bdid", mBdid);
                    param.put("device_name", mAddDeviceName);
                    param.put("description", mAddDescription);
                    Log.d(TAG, "[AddDevice] param = " + param);
                    OutputStream os = mHttpURLConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(param.toString());
                    writer.flush();
                    writer.close();
                    os.close();

                    int responseCode = mHttpURLConnection.getResponseCode();
                    // On success, the response body is never read.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        return true;
                    } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Log.e(TAG, "[AddDevice] Error 401: Invalid access token");
                        // After a 401, the activity is finished, but the code still falls through
                        // to read the error body.
                        finish();
                    } else {
                        Log.e(TAG, "[AddDevice] Error Code: " + mHttpURLConnection.getResponseCode());
                    }

                    // The failure body comes from getErrorStream. If it cannot be read or parsed,
                    // the exception is caught and the message stays as it was.
                    BufferedReader br = new BufferedReader(new InputStreamReader(mHttpURLConnection.getErrorStream()));
                    StringBuilder response = new StringBuilder();
                    String responseLine = null;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine + "\n");
                    }
                    mHttpURLConnection.disconnect();

                    Log.d(TAG, "[AddDevice] result = " + response.toString());
                    JSONObject result = new JSONObject(response.toString());
                    mAddErrorMessage = result.getString("error");
                    // Two server error strings map to one localized "already bound" text; any
                    // other error string is shown verbatim.
                    switch (mAddErrorMessage) {
                        case "equipment pool conflict":
                        case "equipment is already bound":
                            mAddErrorMessage = getString(R.string.device_is_already_bound);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // false covers no network, any non-200 status and any exception.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean state) {
            super.onPostExecute(true);

            if (state) {
                // The success dialog names the added device. OK closes the screen, and "add more"
                // resets to entry state the same way "start over" does, except that the action bar
                // counter's visibility is left as it is.
                new AlertDialog.Builder(AddByBDIDActivity.this)
                        .setTitle(getString(R.string.add_success))
                        .setMessage(mAddDeviceName)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setNegativeButton(R.string.add_more, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mBdidEditText.setText("");
                        switchDescriptionGroup(View.VISIBLE);
                        switchDeviceFoundGroup(View.GONE);
                        switchAgentFoundGroup(View.GONE);

                        mBdidEditText.setEnabled(true);
                        mCheckBdid.setEnabled(false);
                    }
                }).show();
            } else {
                // Same split as in CheckPinCode: no network opens the shared prompt, and a server
                // failure shows its error text.
                if (!mNetworkState) {
                    showNoNetworkPrompt();
                } else {
                    new AlertDialog.Builder(AddByBDIDActivity.this)
                            .setTitle(getString(R.string.add_failed))
                            .setMessage(mAddErrorMessage)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.try_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // "Try again" returns to code entry rather than resending, so
                                    // a new check is needed before the next add.
                                    mBdidEditText.setText("");
                                    switchDescriptionGroup(View.VISIBLE);
                                    switchDeviceFoundGroup(View.GONE);
                                    switchAgentFoundGroup(View.GONE);

                                    mBdidEditText.setEnabled(true);
                                    mCheckBdid.setEnabled(false);
                                }
                            })
                            .show();

                    Log.d(TAG, "[AddDevice] Add device error");
                }
            }
        }
    }

    /**
     * Sends the ticked agent devices in one request. The result and error handling match
     * AddDevice.
     */
    private class AddAgentDevices extends AsyncTask<String, Integer, Boolean> {

        /**
         * A JSON array built from mAddDevicesList at the time Add was tapped. Later ticks do not
         * change it.
         */
        JSONArray mMacs;
        String mAddErrorMessage = "";

        private AddAgentDevices(JSONArray macs) {
            mMacs = macs;
        }

        @Override
        protected Boolean doInBackground(String... url) {
            mNetworkState = checkAndUpdateNetworkState();
            if (mNetworkState) {
                String apiUrl = mApiUrl + "v1/agent/device/add";
                openConnection(apiUrl);
                try {
                    JSONObject param = new JSONObject();
                    // The body has the form {"local_agent_unique_id": agentId, "device_unique_id":
                    // ["id1","id2"]}.
                    param.put("local_agent_unique_id", mAgentUniqueId);
                    param.put("device_unique_id", mMacs);
                    Log.d(TAG, "[AddAgentDevice] param = " + param);
                    OutputStream os = mHttpURLConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(param.toString());
                    writer.flush();
                    writer.close();
                    os.close();

                    int responseCode = mHttpURLConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        return true;
                    } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Log.e(TAG, "[AddAgentDevice] Error 401: Invalid access token");
                        finish();
                    } else {
                        Log.e(TAG, "[AddAgentDevice] error code = " + mHttpURLConnection.getResponseCode());
                    }

                    // As in AddDevice, the failure body is read from getErrorStream, and parse
                    // problems leave the message unchanged.
                    BufferedReader br = new BufferedReader(new InputStreamReader(mHttpURLConnection.getErrorStream()));
                    StringBuilder response = new StringBuilder();
                    String responseLine = null;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine + "\n");
                    }
                    mHttpURLConnection.disconnect();

                    Log.d(TAG, "[AddAgentDevice] result = " + response.toString());
                    JSONObject result = new JSONObject(response.toString());
                    mAddErrorMessage = result.getString("error");
                    // The same two server error strings are mapped to the localized "already
                    // bound" text.
                    switch (mAddErrorMessage) {
                        case "equipment pool conflict":
                        case "equipment is already bound":
                            mAddErrorMessage = getString(R.string.device_is_already_bound);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean state) {
            super.onPostExecute(true);

            if (state) {
                // The success message counts the ids that were sent; for example, 3 ticked devices
                // show 3.
                new AlertDialog.Builder(AddByBDIDActivity.this)
                        .setTitle(getString(R.string.add_success))
                        .setMessage(getString(R.string.agent_added_message, String.valueOf(mMacs.length())))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .setNegativeButton(R.string.add_more, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "Add more" clears the code and restores entry state.
                                // mAddDevicesList is cleared only by the next successful agent
                                // check or by select-all.
                                mBdidEditText.setText("");
                                switchDescriptionGroup(View.VISIBLE);
                                switchDeviceFoundGroup(View.GONE);
                                switchAgentFoundGroup(View.GONE);

                                mBdidEditText.setEnabled(true);
                                mCheckBdid.setEnabled(false);
                            }
                        }).show();
            } else {
                if (!mNetworkState) {
                    showNoNetworkPrompt();
                } else {
                    // Shows the server's error text, or the mapped "already bound" text, with a
                    // choice to close or start over.
                    new AlertDialog.Builder(AddByBDIDActivity.this)
                            .setTitle(getString(R.string.add_failed))
                            .setMessage(mAddErrorMessage)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .setNegativeButton(R.string.try_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mBdidEditText.setText("");
                                    switchDescriptionGroup(View.VISIBLE);
                                    switchDeviceFoundGroup(View.GONE);
                                    switchAgentFoundGroup(View.GONE);

                                    mBdidEditText.setEnabled(true);
                                    mCheckBdid.setEnabled(false);
                                }
                            }).show();

                    Log.d(TAG, "[AddDevice] Add device error");
                }
            }
        }
    }


    /**
     * Binds one row per entry of mDevices. Tick state is drawn from each item's "checked" key,
     * which CheckPinCode, the select/unselect handlers and a row's own tick write.
     */
    public class ViewAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            // Any exception, such as a position outside the array, is printed and null is
            // returned.
            try {
                return mDevices.getJSONObject(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // Reads mDevices directly, so the adapter is only created after a type-2 check has
            // filled it.
            return mDevices.length();
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            Holder viewHolder;
            // Rows are inflated once and reused. The Holder stored in the tag saves repeated
            // findViewById lookups.
            if (contentView == null) {
                contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.device_list_adapter, null);
                viewHolder = new Holder();
                viewHolder.checkBox = contentView.findViewById(R.id.list_check_box);
                viewHolder.listLeadingIcon = contentView.findViewById(R.id.list_leading_icon);
                viewHolder.itemName = contentView.findViewById(R.id.item_name);
                viewHolder.secondaryInfo = contentView.findViewById(R.id.secondary_info);
                viewHolder.specialStateIcon = contentView.findViewById(R.id.special_state_icon);
                contentView.setTag(viewHolder);
            } else {
                viewHolder = (Holder) contentView.getTag();
            }
            try {
                JSONObject equipmentItem = mDevices.getJSONObject(position);
                // Each item must hold "checked", "type", "unique_id" and "name". A missing key
                // throws, and the catch below only logs, so the returned row keeps whatever it
                // showed before.
                boolean isChecked = equipmentItem.getBoolean("checked");
                int type = equipmentItem.getInt("type");
                final String uniqueId = equipmentItem.getString("unique_id");

                viewHolder.checkBox.setVisibility(View.VISIBLE);
                // A recycled row still holds the listener of the device it showed before: drop it
                // so that drawing this row's tick does not change that device's selection.
                viewHolder.checkBox.setOnCheckedChangeListener(null);
                // Because the listener was cleared first, setting the tick here changes only the
                // drawn state and not the selection list.
                viewHolder.checkBox.setChecked(isChecked);
                viewHolder.itemName.setText(equipmentItem.getString("name"));
                viewHolder.secondaryInfo.setText(uniqueId);

                // Types outside 0–3 set no icon, so a recycled row keeps the icon it showed last.
                switch (type) {
                    case 0:  // monitor
                        viewHolder.listLeadingIcon.setImageResource(R.drawable.monitor_offline_ic);
                        break;
                    case 1:  // IFP
                        viewHolder.listLeadingIcon.setImageResource(R.drawable.ifp_offline_ic);
                        break;
                    case 2:  // signage
                        viewHolder.listLeadingIcon.setImageResource(R.drawable.signage_offline_ic);
                        break;
                    case 3:  // projector
                        viewHolder.listLeadingIcon.setImageResource(R.drawable.projector_offline_ic);
                        break;
                }

                // The listener captures this row's item and id, so a later tap updates the device
                // now bound to the row.
                viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            // Kept on the item, so the row is drawn ticked when it is bound again.
                            equipmentItem.put("checked", isChecked);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The listener fires only when the tick actually changes, so each tick
                        // adds the id once and each untick removes one copy.
                        if (isChecked) {
                            mAddDevicesList.add(uniqueId);
                        } else {
                            mAddDevicesList.remove(uniqueId);
                        }
                        mAgentDevicesSelectedNum.setText(getString(R.string.QRcode_selected, String.valueOf(mAddDevicesList.size())));

                        // The colour changes only when the count reaches 0 or 1; for example,
                        // going from 2 to 3 leaves it unchanged.
                        if (mAddDevicesList.size() <= 0) {
                            mAdd.setTextColor(getResources().getColor(R.color.grey_text));
                        } else if (mAddDevicesList.size() == 1) {
                            mAdd.setTextColor(getResources().getColor(R.color.text_default));
                        }

                        // The select-all and unselect-all buttons swap when every device is
                        // ticked; for example, with 4 devices, the 4th tick shows unselect-all.
                        if (mAddDevicesList.size() == mDevices.length()) {
                            mSelectAll.setVisibility(View.GONE);
                            mUnselectAll.setVisibility(View.VISIBLE);
                        } else {
                            mUnselectAll.setVisibility(View.GONE);
                            mSelectAll.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } catch (Exception e) {
                Log.d(TAG, "set holder failed");
            }
            return contentView;
        }

        /**
         * Row views cached per recycled row and looked up once when the row is inflated.
         */
        class Holder {
            CheckBox checkBox;
            ImageView listLeadingIcon;
            TextView itemName;
            TextView secondaryInfo;
            ImageView specialStateIcon;
        }
    }
}
