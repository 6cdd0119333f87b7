/*
 * Launches every launcher activity of the app in turn and lets each run for a second, with
 * services hosted by one ServiceHost. It then prints each screen's title, visible rows, playing
 * track and times, and writes a PNG of its window. The stream server runs for the whole run on the
 * port from the streamserver.port system property, 8765 if unset, and is stopped even when a
 * launch fails. Native graphics mode makes drawing produce real pixels.
 */
package com.teldeto.bossjassmanak;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import streamserver.StreamServer;

/**
 * The start command (see README): launches each launcher screen as the launcher would, prints what
 * it shows and saves a screenshot of it under target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StreamServer server = StreamServer.start(Integer.getInteger("streamserver.port", 8765));
		try {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			ServiceHost host = new ServiceHost();
			// Every activity of the package that answers MAIN with the launcher category.
			List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(launcher, 0);
			for (ResolveInfo screen : screens) {
				Intent intent = new Intent(launcher).setClassName(screen.activityInfo.packageName, screen.activityInfo.name);
				Class<? extends Activity> type = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
				// Built directly from the launcher intent, not through host.launch, so nothing
				// waits for a list to fill.
				Activity activity = Robolectric.buildActivity(type, intent).setup().get();
				long end = System.nanoTime() + 1_000_000_000L;
				// A time-only condition: waitFor keeps pumping services and the looper for one
				// second of real time, whatever the screen shows.
				host.waitFor(() -> System.nanoTime() > end);
				show(activity);
			}
		} finally {
			server.stop();
		}
	}

	private static void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		System.out.println("title:    " + ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle());
		RecyclerView rows = activity.findViewById(R.id.recycler);
		// Only rows that have views are printed, so rows below the bottom of the window are left
		// out.
		for (int i = 0; i < rows.getChildCount(); i++) {
			System.out.println("row " + (i + 1) + ":    " + ((TextView)rows.getChildAt(i)).getText());
		}
		System.out.println("playing:  " + ((TextView)activity.findViewById(R.id.track_title)).getText());
		System.out.println("time:     " + ((TextView)activity.findViewById(R.id.time_current)).getText()
				+ " / " + ((TextView)activity.findViewById(R.id.time_total)).getText());
		// setup laid out the decor view, so its size is the window's.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File file = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
		// Creates target/screenshots if it is missing. PNG is lossless, so the quality of 100 has
		// no effect.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}
}
