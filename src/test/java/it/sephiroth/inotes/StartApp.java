package it.sephiroth.inotes;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the launcher does, under Robolectric (the host here): opens MainActivity,
 * prints the rows it shows and saves the screen to target/screen.png. Not part of the test run:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		ListView list = activity.getListView();
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println(((TextView) row.findViewById(R.id.note_title)).getText() + "  |  "
					+ ((TextView) row.findViewById(R.id.note_date)).getText());
		}
		System.out.println(list.getCount() + " notes");

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		screen.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
