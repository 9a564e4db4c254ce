/*
 * Opens whichever activity the manifest marks as the launcher, from the package's own launch
 * intent, and waits until the banner images have loaded. It then prints the text of every visible
 * view in each window root, marking roots other than the activity's decor view as dialogs. Finally
 * it draws the decor view into a bitmap saved as a PNG under target. Native graphics mode and the
 * fixed screen qualifiers give the drawing real pixels and a fixed size.
 */
package cn.pribetia.tcm.cosmetology;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the manifest's launcher activity against the stand-in server,
 * prints the texts on the screen and writes target/start.png. Not a test: surefire runs it only
 * when named (-Dtest=StartApp).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends StandInTestBase {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The activity class is read from the launch intent, so the run follows whatever the
		// manifest declares.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		final View decor = activity.getWindow().getDecorView();
		// The result is ignored, so after the timeout the screen is printed and drawn as it
		// stands.
		waitFor(() -> bannerLoaded(decor));
		System.out.println("== " + launcher.getSimpleName());
		// Every window root is walked, so dialogs are printed as well as the activity.
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			View root = WindowManagerGlobal.getInstance().getRootView(name);
			if (root != decor) {
				System.out.println("-- dialog");
			}
			printTexts(root);
		}
		// Measuring and laying out again at the decor's current size makes the drawing use
		// up-to-date positions.
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The white base fills whatever the views leave transparent.
		canvas.drawColor(Color.WHITE);
		decor.draw(canvas);
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== screenshot " + png.getAbsolutePath());
	}

	/** Whether every ImageView inside a pager (the banner) shows its image. */
	private static boolean bannerLoaded(View v) {
		// The parent is matched by its simple class name, so any class named ViewPager counts.
		if (v instanceof ImageView && v.getParent() != null
				&& v.getParent().getClass().getSimpleName().equals("ViewPager")) {
			return ((ImageView) v).getDrawable() != null;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (!bannerLoaded(((ViewGroup) v).getChildAt(i))) {
					return false;
				}
			}
		}
		// A tree with no pager at all also yields true, so waitFor returns at once.
		return true;
	}

	private static void printTexts(View v) {
		// Hidden and gone views are skipped together with their whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
