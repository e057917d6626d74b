/*
 * The start: runs the app under Robolectric (its host here) with the stand-ins, the activation
 * server on loopback and the vehicle adapter as a bonded Bluetooth device, launches OBDMain and
 * prints what the main screen shows. Run it with the README's start command.
 */
package standin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmezo.vw_pl.OBDMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		ActivationServer server = ActivationServer.start();
		VehicleAdapter.install(true);
		OBDMain main = Robolectric.buildActivity(OBDMain.class).setup().get();
		System.out.println("=== OBDMain ===");
		print(main.findViewById(android.R.id.content), "");
		server.stop();
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = view.getClass().getSimpleName();
		if (view instanceof EditText) {
			EditText edit = (EditText) view;
			System.out.println(indent + name + ": \"" + edit.getText() + "\" (hint \"" + edit.getHint() + "\")");
		} else if (view instanceof TextView) {
			System.out.println(indent + name + ": \"" + ((TextView) view).getText() + "\"");
		} else if (view instanceof ImageView) {
			System.out.println(indent + name + (((ImageView) view).getDrawable() != null ? ": icon" : ": empty"));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
