/*
 * Shows a dialog where the user types an export file name and picks output formats with six
 * switches, then hands both to ExportWorker when the export button is pressed. Switch states are
 * loaded from App.privatePrefs under "export-*" keys when the dialog is built, and each defaults
 * to true. They are written back in onDismiss, so the next dialog opens with the last choices.
 * onCreate must run before onCreateDialog because both that method and onDismiss read preferences
 * through app.
 */
package com.privotec.measuremap.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.privotec.measuremap.R;
import com.privotec.measuremap.custom.MaterialDialog;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.ExportWorker;
import com.rey.material.widget.Switch;

public class ExportDialogFragment extends DialogFragment implements Switch.OnCheckedChangeListener {

	private App app;
	private Switch swPdf;
	private Switch swPng;
	private Switch swKml;
	private Switch swCsv;
	private Switch swMmp;
	private Switch swGpx;
	private EditText etFilename;
	
	public ExportDialogFragment() {
	}

	public static ExportDialogFragment newInstance() {

		return new ExportDialogFragment();
	}
	
	@Override
	public void onAttach(Activity activity) {
	   super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);

	   // The App singleton is fetched here because onCreateDialog and onDismiss both reach
	   // privatePrefs through it.
	   app = App.getInstance();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	   
	   // Inflated with a null parent because the view goes into the dialog as its custom view
	   // rather than into a container.
	   View rootView = getActivity().getLayoutInflater().inflate(R.layout.export_dialog, null, false);
	   etFilename = (EditText) rootView.findViewById(R.id.export_filename_et);
	   swPdf = (Switch) rootView.findViewById(R.id.export_pdf_sw);
	   swPng = (Switch) rootView.findViewById(R.id.export_png_sw);
	   swKml = (Switch) rootView.findViewById(R.id.export_kml_sw);
	   swCsv = (Switch) rootView.findViewById(R.id.export_csv_sw);
	   swGpx = (Switch) rootView.findViewById(R.id.export_gpx_sw);
	   swMmp = (Switch) rootView.findViewById(R.id.export_mmp_sw);
	   swPdf.setOnCheckedChangeListener(this);
	   swPng.setOnCheckedChangeListener(this);
	   swKml.setOnCheckedChangeListener(this);
	   swCsv.setOnCheckedChangeListener(this);
	   swGpx.setOnCheckedChangeListener(this);
	   swMmp.setOnCheckedChangeListener(this);	 
	   // Each key matches the one written in onDismiss, and a missing key counts as checked, so
	   // the first dialog has every format on.
	   swPdf.setChecked(app.privatePrefs.getBoolean("export-pdf", true));
	   swPng.setChecked(app.privatePrefs.getBoolean("export-png", true));
	   swKml.setChecked(app.privatePrefs.getBoolean("export-kml", true));
	   swCsv.setChecked(app.privatePrefs.getBoolean("export-csv", true));
	   swGpx.setChecked(app.privatePrefs.getBoolean("export-gpx", true));
	   swMmp.setChecked(app.privatePrefs.getBoolean("export-mmp", true));
	   
	   Dialog d = new MaterialDialog.Builder(getActivity())
			   .setTitle(getString(R.string.menu_export))
			   .setCustomView(rootView)
				.setPositiveButton(getString(R.string.menu_export), new MaterialDialog.OnClickListener() {
					@Override
					public boolean onClick(MaterialDialog dialogInterface, int which) {
						// The file name and switches are read at the moment of the click, not from
						// the saved preferences.
						generateAndExport();
						return true;
					}
				})
				.setNegativeButton(getString(R.string.cancel), new MaterialDialog.OnClickListener() {
					@Override
					public boolean onClick(MaterialDialog dialogInterface, int which) {
						return true;
					}
				})
			   .create();

	   // Keeps the keyboard closed when the dialog opens even though it holds a text field.
	   d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	   return d;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	   super.onViewCreated(view, savedInstanceState);
	   // Asks the framework to keep this fragment object across activity recreation instead of
	   // building a new one.
	   setRetainInstance(true);

	}
	
	@Override 
	public void onActivityCreated (Bundle savedInstanceState) {
	   super.onActivityCreated(savedInstanceState);
	   
	}
	
	@Override
	public void onDetach() {
	   super.onDetach();
	   
	}
	
	@Override
	public void onCheckedChanged(Switch view, boolean checked) {
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	   super.onCancel(dialog);
	   
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
	   super.onDismiss(dialog);
	   
	   // Runs on every dismissal, whatever closed the dialog, so switch changes are kept even when
	   // nothing was exported; commit writes the six values synchronously.
	   app.privatePrefs.edit()
		.putBoolean("export-pdf", swPdf.isChecked())
		.putBoolean("export-png", swPng.isChecked())
		.putBoolean("export-kml", swKml.isChecked())
		.putBoolean("export-csv", swCsv.isChecked())
		.putBoolean("export-mmp", swMmp.isChecked())
		.putBoolean("export-gpx", swGpx.isChecked())
		.commit();
	}
	
	@Override
	public void onDestroyView() {
	   super.onDestroyView();
	   
	}
	
	@Override
	public void onDestroy() {
	   super.onDestroy();
	   
	}

	/**
	 * The name is passed as typed and may be empty. The flags go in the order mmp, kml, png, csv,
	 * pdf, gpx, which differs from the layout order, so a new format must be added at the matching
	 * position in ExportWorker.export.
	 */
	private void generateAndExport() {	
		new ExportWorker(getActivity()).export(etFilename.getText().toString(),
				swMmp.isChecked(), 
				swKml.isChecked(), 
				swPng.isChecked(), 
				swCsv.isChecked(), 
				swPdf.isChecked(),
				swGpx.isChecked(),
				null);
	}
}
