/*
 * Shows a library text in a modal dialog for a diagnosis thread and blocks that thread until OK is
 * pressed. messageBox turns the id bytes into the database's text key and looks the text up
 * through OBDUiActivity.db. It then posts the dialog to the main looper and waits on a one-count
 * latch that only the OK button releases.
 */
package com.ralmezo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.ralmezo.vw_pl.OBDUiActivity;

import java.util.concurrent.CountDownLatch;

/**
 * Base of the diagnosis systems: shows their messages. messageBox is called from a diagnosis
 * thread; the dialog is shown on the UI thread and the caller waits until OK is pressed.
 */
public class OBDDisplay {

	public enum MSGType {
		MB_OK
	}

	protected Context context;

	public OBDDisplay(Context _context) {
		context = _context;
	}

	/**
	 * Shows the library text whose id is the six bytes of id.
	 */
	public void messageBox(byte[] id, MSGType type) {
		// Each byte is read unsigned and printed as lower-case hex, comma-joined:
		// {0xFF,0x00,0x00,0x00,0x01,0x29} gives "0xff,0x00,0x00,0x00,0x01,0x29".
		String textId = "";
		for (int i = 0; i < id.length; i++) {
			textId += (i == 0 ? "" : ",") + String.format("0x%02x", id[i] & 0xff);
		}
		final String text = OBDUiActivity.db.SearchTextByID(textId);
		final CountDownLatch pressed = new CountDownLatch(1);
		// Must not be called on the UI thread: the posted dialog would wait behind the blocked
		// await below and never show.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(text);
				// Not cancelable, so the back key cannot close the dialog while the latch is still
				// held.
				builder.setCancelable(false);
				builder.setPositiveButton(OBDUiActivity.Text.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pressed.countDown();
					}
				});
				builder.create().show();
			}
		});
		try {
			pressed.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
