/*
 * Reads the shared screen texts from the app's string resources once, in the constructor, into
 * public fields. Other screens read these fields through OBDUiActivity.Text. The values follow the
 * resources in effect for the given Context when the object is built, so a change of language
 * needs a new instance.
 */
package com.ralmezo.file;

import android.content.Context;

import com.mivovel.vw_pl.R;

/**
 * The screens' common texts, read from the string resources.
 */
public class StringTextLib {
	public String yes, cancle, prompt, mExit, countersign;
	public String VehicleConnecting, communicationFail, ExecutionSucce, ConnectVehicleFail, ExecutionFailed, noSupport;
	public String on, off, arleam, settingUnit;
	public String settingMilesUnitName, settingKilometerUnit, settingMileUnit;
	public String settingSpeedUnitName, settingKilometerOrHourUnit, settingMileOrHourUnit;
	public String settingSpeedDriveAlarmName;

	/**
	 * Each field takes the resource of the same name, so adding a text needs a field, a resource
	 * and a line here.
	 */
	public StringTextLib(Context context) {
		yes = context.getString(R.string.yes);
		cancle = context.getString(R.string.cancle);
		prompt = context.getString(R.string.prompt);
		mExit = context.getString(R.string.mExit);
		countersign = context.getString(R.string.countersign);
		VehicleConnecting = context.getString(R.string.VehicleConnecting);
		communicationFail = context.getString(R.string.communicationFail);
		// ExecutionSucce and ExecutionFailed are the two results that the reset menu's dialog
		// shows.
		ExecutionSucce = context.getString(R.string.ExecutionSucce);
		ConnectVehicleFail = context.getString(R.string.ConnectVehicleFail);
		ExecutionFailed = context.getString(R.string.ExecutionFailed);
		noSupport = context.getString(R.string.noSupport);
		on = context.getString(R.string.on);
		off = context.getString(R.string.off);
		arleam = context.getString(R.string.arleam);
		settingUnit = context.getString(R.string.settingUnit);
		settingMilesUnitName = context.getString(R.string.settingMilesUnitName);
		// settingKilometerUnit, settingKilometerOrHourUnit and off are the first-use defaults of
		// the unit settings screen.
		settingKilometerUnit = context.getString(R.string.settingKilometerUnit);
		settingMileUnit = context.getString(R.string.settingMileUnit);
		settingSpeedUnitName = context.getString(R.string.settingSpeedUnitName);
		settingKilometerOrHourUnit = context.getString(R.string.settingKilometerOrHourUnit);
		settingMileOrHourUnit = context.getString(R.string.settingMileOrHourUnit);
		settingSpeedDriveAlarmName = context.getString(R.string.settingSpeedDriveAlarmName);
	}
}
