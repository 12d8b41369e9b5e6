package com.ZENDAVEL.NVR.VMobile.Activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;
import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRInformation;
import com.ZENDAVEL.NVR.VMobile.R;
import com.lanmetro.base.ui.activity.base.QBU_Base;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The add-NVR screen: the NVRs found on the local network (QNNVRDataService's local search list)
 * and an entry to add one by hand. Both open NewServer in add mode; the NVR it returns is saved
 * and listed. Opened at the end of the tutorial (fromWelcome, then it goes on to the hub) and by
 * the hub's Add (fromWelcome false, then it returns to the hub).
 */
public class NVRListActivity extends QBU_Base {
	public static boolean fromWelcome = true;
	private static final int REQUEST_CODE_NEW_SERVER = 1;

	private ArrayList<QNNVRInformation> listFoundNVR = new ArrayList<QNNVRInformation>();

	@Override
	protected int getIdContentLayout() {
		return R.layout.nvr_list;
	}

	@Override
	protected boolean initControl() {
		// On the welcome path the hub has not run yet: the data service needs its context first.
		QNNVRDataService.sharedInstance().setContext(getApplicationContext());
		QNNVRDataService.sharedInstance().SyncNVRList();

		if (fromWelcome && (QNNVRDataService.sharedInstance().getSavedNVRSet().size() > 0
				|| QNNVRDataService.sharedInstance().getNoCameraNVRSet().size() > 0)) {
			// NVRs were added on an earlier run: go on to the hub.
			showServerList();
			return true;
		}

		mActionBar.setTitle(getString(R.string.AddServer));
		mActionBar.setDisplayHomeAsUpEnabled(!fromWelcome);

		listFoundNVR = new ArrayList<QNNVRInformation>(QNNVRDataService.sharedInstance().getLocalSearchNVRList());
		ArrayList<String> names = new ArrayList<String>();
		for (QNNVRInformation nvr : listFoundNVR) {
			names.add(nvr.getNVRName() + " (" + nvr.getNVRIPAddress() + ")");
		}
		ListView listView = (ListView) findViewById(R.id.IDLIST_FOUND_NVR);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				QNNVRInformation nvr = listFoundNVR.get(position);
				Intent intent = new Intent(NVRListActivity.this, NewServer.class);
				NewServer.isAddLocalServer = true;
				intent.putExtra("QNNVRDataSourceIPAdress", nvr.getNVRIPAddress());
				intent.putExtra("QNNVRDataSourcePort", String.valueOf(nvr.getNVROriPort()));
				intent.putExtra("QNNVRDataSourceAccount", nvr.getUserName());
				openNewServer(intent);
			}
		});
		findViewById(R.id.IDTEXT_NO_FOUND_NVR).setVisibility(listFoundNVR.isEmpty() ? View.VISIBLE : View.GONE);

		findViewById(R.id.IDBTN_ADD_MANUALLY).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openNewServer(new Intent(NVRListActivity.this, NewServer.class));
			}
		});
		return true;
	}

	private void openNewServer(Intent intent) {
		// An earlier edit leaves NewServer in edit mode; adding always opens it in add mode.
		NewServer.isEditMode = false;
		startActivityForResult(intent, REQUEST_CODE_NEW_SERVER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CODE_NEW_SERVER || resultCode != RESULT_OK || data == null) {
			return;
		}
		// A logged-in NVR comes back unsaved; after "save anyway" only its (saved) file name.
		Serializable result = data.getSerializableExtra("QNNVRDataSource");
		if (result instanceof QNNVRInformation) {
			QNNVRInformation nvr = (QNNVRInformation) result;
			nvr.saveSelf();
			QNNVRDataService.sharedInstance().AddNVR(nvr);
		} else {
			QNNVRDataService.sharedInstance().SyncNVRList();
		}
		showServerList();
	}

	private void showServerList() {
		if (fromWelcome) {
			startActivity(new Intent(this, ProfileListOverview.class));
		} else {
			setResult(RESULT_OK);
		}
		finish();
	}
}
