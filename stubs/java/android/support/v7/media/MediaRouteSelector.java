// Stand-in for the support mediarouter's MediaRouteSelector, not the real library: the control categories a route
// must offer to be shown and reported to a callback.
package android.support.v7.media;

import java.util.ArrayList;

public final class MediaRouteSelector
{
	final ArrayList<String> controlCategories;

	private MediaRouteSelector(ArrayList<String> controlCategories)
	{
		this.controlCategories = controlCategories;
	}

	public static final class Builder
	{
		private final ArrayList<String> controlCategories = new ArrayList<>();

		public Builder()
		{
		}

		public Builder addControlCategory(String category)
		{
			if (!controlCategories.contains(category))
				controlCategories.add(category);
			return this;
		}

		public MediaRouteSelector build()
		{
			return new MediaRouteSelector(new ArrayList<>(controlCategories));
		}
	}
}
