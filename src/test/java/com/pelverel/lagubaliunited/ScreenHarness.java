package com.pelverel.lagubaliunited;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;

/**
 * The host's part in tests: media the player can "play", the services a screen binds, and the
 * started intents delivered to the services, as a device would.
 */
class ScreenHarness {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioCacheService cache;
	final AudioService audio;

	ScreenHarness() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(90000, 0);
			}
		});
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		bind(new Intent(app, AudioCacheService.class), cache.onBind(null));
		audio = Robolectric.buildService(AudioService.class).create().get();
		bind(new Intent("com.pelverel.lagubaliunited.audio.action.START", null, app, AudioService.class), audio.onBind(new Intent()));
		idle();
	}

	private void bind(Intent intent, android.os.IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the launcher's entry for a screen and builds the screen from the intent it started. */
	<T extends Activity> ActivityController<T> open(Class<T> screen) {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(android.R.id.list);
		int position = java.util.Arrays.asList(MainActivity.SCREENS).indexOf(screen);
		list.performItemClick(null, position, position);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		deliver();
		return controller;
	}

	/** Delivers every intent started so far to its service, then runs what they posted. */
	void deliver() {
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				audio.onStartCommand(intent, 0, 1);
			} else if (name.equals(AudioCacheService.class.getName())) {
				// Robolectric also lists the (actionless) bind intents here.
				if (intent.getAction() != null)
				cache.onStartCommand(intent, 0, 1);
			} else {
				handle(intent);
			}
			idle();
		}
	}

	/** Runs an IntentService's work for one intent on this thread. */
	void handle(Intent intent) {
		try {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
			Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
			work.setAccessible(true);
			work.invoke(service, intent);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static RecyclerView.ViewHolder row(Activity activity, int index) {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1000, 4000);
		return recycler.findViewHolderForAdapterPosition(index);
	}

	/** Long-presses a row and chooses the context-menu entry of a group. */
	static boolean chooseFromRowMenu(Activity activity, int index, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, index).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				return activity.onContextItemSelected(item);
			}
		}
		throw new AssertionError("no menu entry of group " + group);
	}

	/** Runs the main looper until a condition holds while background work (AsyncTask threads, a local server) goes on; at most 10 s. */
	void idleUntil(java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		for (idle(); !done.getAsBoolean(); idle()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Managed dialogs as on a device: onPrepareDialog runs on every showDialog (Robolectric's shadow
	 * runs it only when it creates the dialog), and removeDialog dismisses the dialog it forgets
	 * (Robolectric's only forgets it). Set for all tests in robolectric.properties.
	 */
	@org.robolectric.annotation.Implements(Activity.class)
	public static class ManagedDialogs extends org.robolectric.shadows.ShadowActivity {
		@org.robolectric.annotation.RealObject
		private Activity activity;

		@org.robolectric.annotation.Implementation
		@Override
		protected boolean showDialog(int id, android.os.Bundle args) {
			android.app.Dialog dialog = getDialogById(id);
			if (dialog != null) {
				org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
						org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, id),
						org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.app.Dialog.class, dialog),
						org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, args));
			}
			return super.showDialog(id, args);
		}

		@org.robolectric.annotation.Implementation
		@Override
		protected void removeDialog(int id) {
			android.app.Dialog dialog = getDialogById(id);
			if (dialog != null) {
				dialog.dismiss();
			}
			super.removeDialog(id);
		}
	}
}
