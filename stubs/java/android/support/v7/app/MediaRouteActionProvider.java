// Stand-in for the support mediarouter's MediaRouteActionProvider, not the real library: the cast button of an action
// bar item. Its button (or the item's default action, from the overflow menu) opens a chooser of the routes matching
// the selector, whose choice selects that route; while such a route is selected it offers to stop casting instead,
// which selects the default route again.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;

public class MediaRouteActionProvider extends ActionProvider
{
	private final MediaRouter router;
	private MediaRouteSelector selector = new MediaRouteSelector.Builder().build();

	public MediaRouteActionProvider(Context context)
	{
		super(context);
		router = MediaRouter.getInstance(context);
	}

	public void setRouteSelector(MediaRouteSelector selector)
	{
		this.selector = selector;
	}

	@Override
	public View onCreateActionView()
	{
		final ImageButton button = new ImageButton(getContext());
		button.setImageResource(android.R.drawable.ic_menu_share);
		button.setContentDescription("Cast");
		button.setOnClickListener(v -> onPerformDefaultAction());
		return button;
	}

	@Override
	public boolean onPerformDefaultAction()
	{
		final MediaRouter.RouteInfo selected = router.getSelectedRoute();
		if (selected != router.getDefaultRoute() && selected.matchesSelector(selector))
		{
			new AlertDialog.Builder(getContext()).setTitle(selected.getName())
					.setPositiveButton("Stop casting", (dialog, which) -> router.getDefaultRoute().select()).show();
			return true;
		}
		final ArrayList<MediaRouter.RouteInfo> found = new ArrayList<>();
		for (MediaRouter.RouteInfo route : router.getRoutes())
		{
			if (route != router.getDefaultRoute() && route.matchesSelector(selector))
				found.add(route);
		}
		final CharSequence[] names = new CharSequence[found.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = found.get(i).getName();
		new AlertDialog.Builder(getContext()).setTitle("Cast to").setItems(names, (dialog, which) -> found.get(which).select()).show();
		return true;
	}
}
