// Stand-in for the support mediarouter's MediaRouter, not the real library: the app's media routes, that is the
// device's own output (the default route) and the cast receivers that discovery finds for a selector's cast control
// categories (the stand-in receiver on this machine, LocalCastReceiver). Selecting a route tells the callbacks whose
// selector matches it, posted on the main Looper.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.LocalCastReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter
{
	public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

	private static MediaRouter instance;

	private final Context appContext;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<RouteInfo> routes = new ArrayList<>();
	private final ArrayList<CallbackRecord> callbacks = new ArrayList<>();
	private final RouteInfo defaultRoute;
	private RouteInfo selectedRoute;

	private MediaRouter(Context appContext)
	{
		this.appContext = appContext;
		defaultRoute = new RouteInfo(this, "DEFAULT_ROUTE", "Phone", new Bundle());
		defaultRoute.controlCategories.add("android.media.intent.category.LIVE_AUDIO");
		defaultRoute.controlCategories.add("android.media.intent.category.LIVE_VIDEO");
		routes.add(defaultRoute);
		selectedRoute = defaultRoute;
	}

	/**
	 * Unlike the support library, this stub does not check that it is called on the main thread,
	 * and it does not keep one router state per process. Whenever the application context differs,
	 * it builds a fresh router that holds only the default route.
	 */
	public static synchronized MediaRouter getInstance(Context context)
	{
		final Context app = context.getApplicationContext();
		if (instance == null || instance.appContext != app)
			instance = new MediaRouter(app);
		return instance;
	}

	/** Registers the callback for routes matching the selector, and discovers the receivers for its categories. */
	public void addCallback(MediaRouteSelector selector, Callback callback, int flags)
	{
		CallbackRecord record = null;
		for (CallbackRecord r : callbacks)
		{
			if (r.callback == callback)
				record = r;
		}
		if (record == null)
		{
			record = new CallbackRecord(callback);
			callbacks.add(record);
		}
		record.selector = selector;
		// The flags argument is ignored. Discovery runs on every call, for each category, whether
		// or not an active scan was requested.
		for (String category : selector.controlCategories)
		{
			final LocalCastReceiver receiver = LocalCastReceiver.discover(appContext, category);
			if (receiver != null)
				publish(receiver.getId(), receiver.getName(), receiver.getExtras(), category);
		}
	}

	public void removeCallback(Callback callback)
	{
		for (int i = callbacks.size() - 1; i >= 0; i--)
		{
			if (callbacks.get(i).callback == callback)
				callbacks.remove(i);
		}
	}

	private void publish(String id, String name, Bundle extras, String category)
	{
		RouteInfo route = null;
		for (RouteInfo r : routes)
		{
			if (r.id.equals(id))
				route = r;
		}
		if (route == null)
		{
			route = new RouteInfo(this, id, name, extras);
			routes.add(route);
		}
		if (!route.controlCategories.contains(category))
			route.controlCategories.add(category);
	}

	public List<RouteInfo> getRoutes()
	{
		return Collections.unmodifiableList(new ArrayList<>(routes));
	}

	public RouteInfo getDefaultRoute()
	{
		return defaultRoute;
	}

	public RouteInfo getSelectedRoute()
	{
		return selectedRoute;
	}

	public void selectRoute(final RouteInfo route)
	{
		if (route == selectedRoute)
			return;
		final RouteInfo old = selectedRoute;
		selectedRoute = route;
		for (final CallbackRecord r : new ArrayList<>(callbacks))
		{
			if (old.matchesSelector(r.selector))
				handler.post(() -> r.callback.onRouteUnselected(this, old));
			if (route.matchesSelector(r.selector))
				handler.post(() -> r.callback.onRouteSelected(this, route));
		}
	}

	private static final class CallbackRecord
	{
		final Callback callback;
		MediaRouteSelector selector;

		CallbackRecord(Callback callback)
		{
			this.callback = callback;
		}
	}

	public static abstract class Callback
	{
		public void onRouteSelected(MediaRouter router, RouteInfo route)
		{
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route)
		{
		}
	}

	public static class RouteInfo
	{
		private final MediaRouter router;
		final String id;
		private final String name;
		private final Bundle extras;
		final ArrayList<String> controlCategories = new ArrayList<>();

		RouteInfo(MediaRouter router, String id, String name, Bundle extras)
		{
			this.router = router;
			this.id = id;
			this.name = name;
			this.extras = extras;
		}

		public String getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		public Bundle getExtras()
		{
			return extras;
		}

		public boolean matchesSelector(MediaRouteSelector selector)
		{
			for (String category : selector.controlCategories)
			{
				if (controlCategories.contains(category))
					return true;
			}
			return false;
		}

		public void select()
		{
			router.selectRoute(this);
		}
	}
}
