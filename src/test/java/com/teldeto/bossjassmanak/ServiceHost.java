/*
 * Hosts the app's services for screen tests: one ServiceController per service class, kept in
 * services and created on first need. pump hands recorded starts to onStartCommand, destroys
 * stopped services, then runs the main looper. The constructor registers the matching service's
 * binder for each intent the screens bind with, so a bindService call connects at once. launch and
 * waitFor call pump between checks, so service work advances while a test waits.
 */
package com.teldeto.bossjassmanak;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's services as Android would under Robolectric, which only records started and bound
 * services: one instance per service class, created on first use; started intents go to
 * onStartCommand, stopped ones destroy the service, and the screens' bind intents get the real
 * binders.
 */
final class ServiceHost {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Robolectric also records these binding intents as starts; pump skips them. The PLAY intent
	 * is bound too but left out, so a started PLAY intent still reaches onStartCommand.
	 */
	private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
	/**
	 * Raised before each onStartCommand, so start ids run 1, 2, 3 over the host's life.
	 */
	private int startId;

	ServiceHost() {
		ShadowApplication shadow = shadowOf(app);
		// bindTo calls onBind here, so AudioService and AudioCacheService are created when the
		// host is built.
		bindOnly.add(bindTo(new Intent("com.teldeto.bossjassmanak.audio.action.START", null, app, AudioService.class)));
		bindTo(new Intent("com.teldeto.bossjassmanak.audio.action.PLAY", null, app, AudioService.class));
		bindOnly.add(bindTo(new Intent(app, AudioCacheService.class)));
		// Unbinding then reports no disconnection to the screen's connection.
		shadow.setUnbindServiceCallsOnServiceDisconnected(false);
	}

	/**
	 * LocalBroadcastManager's instance and AudioCacheService's registry of cache maps live as long
	 * as the process, and with them the receivers and maps of earlier tests: a test begins as a new
	 * process would.
	 */
	static void newProcess() throws ReflectiveOperationException {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Static fields, so the object argument is null; setting them to null drops what earlier
		// tests left in them.
		instance.set(null, null);
		Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
		maps.setAccessible(true);
		maps.set(null, null);
	}

	/**
	 * Intent.FilterComparison compares by filterEquals (action, data, type, class and categories,
	 * not extras). pump matches started intents against the returned value on those parts alone.
	 */
	private Intent.FilterComparison bindTo(Intent intent) {
		Service service = service(intent.getComponent());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		return new Intent.FilterComparison(intent);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		return (T)service(new ComponentName(app, type));
	}

	private Service service(ComponentName name) {
		// Keyed by class name, so intents with different actions still reach one instance.
		ServiceController<? extends Service> controller = services.get(name.getClassName());
		if (controller == null) {
			try {
				// create runs onCreate. The controller is kept so that later starts and a stop
				// reach this same instance.
				controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			services.put(name.getClassName(), controller);
		}
		return controller.get();
	}

	/**
	 * Hands on started and stopped services and runs the main looper once. Robolectric records a
	 * bind as a start too: the intents used only for binding are skipped.
	 */
	void pump() {
		Intent intent;
		// Drains the recorded starts. Each start that is not only for binding first makes sure the
		// service exists, then runs onStartCommand with flags 0.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (bindOnly.contains(new Intent.FilterComparison(intent))) {
				continue;
			}
			service(intent.getComponent());
			services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			// A stopped service is removed, so a later start creates a new instance. A stop for a
			// service never created is ignored.
			ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
			}
		}
		// Posted work runs before pump returns.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Launches a screen as the launcher would and lets it settle: its playlist shown, its services
	 * connected.
	 */
	<T extends Activity> ActivityController<T> launch(Class<T> type) throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, type);
		// setup takes the activity through create, start, post-create, resume and visible.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		RecyclerView rows = controller.get().findViewById(R.id.recycler);
		// Waits until the list has rows; the extra 100 ms of looper time lets the launch's delayed
		// work run.
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return controller;
	}

	/** Pumps until the condition holds; fails after ten seconds. */
	void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is in real time: ten seconds in nanoseconds.
		long end = System.nanoTime() + 10_000_000_000L;
		// Pumps once before the first check, so pending starts are handled even when the condition
		// already holds.
		pump();
		while (!condition.call()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out");
			}
			// The real sleep gives background threads time to work, while the looper clock moves
			// 10 ms for delayed messages.
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			pump();
		}
	}
}
