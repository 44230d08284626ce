// Stand-in for android.support.v4.preference.PreferenceFragment, a library preference fragment for support-library
// fragments that no Maven registry here serves: a support Fragment showing, in a
// ListView, the android.preference PreferenceScreen inflated from XML by an activity-bound PreferenceManager.
// Clicks on the list run each Preference's own click (a nested screen's dialog, a DialogPreference's dialog, its
// listener, its intent), with onPreferenceTreeClick as the preference-tree click hook. PreferenceManager's
// tree-click listener and activity dispatches are hidden framework members, so they are reached by reflection.
package android.support.v4.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Method;

public abstract class PreferenceFragment extends Fragment
{
	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager manager;
	private PreferenceScreen screen;
	private ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		manager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
		hidden("setOnPreferenceTreeClickListener", PreferenceManager.OnPreferenceTreeClickListener.class,
				(PreferenceManager.OnPreferenceTreeClickListener) (s, p) -> onPreferenceTreeClick(s, p));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		list = new ListView(getActivity());
		list.setId(android.R.id.list);
		if (screen != null)
			screen.bind(list);
		return list;
	}

	@Override
	public void onDestroyView()
	{
		list = null;
		super.onDestroyView();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		hidden("dispatchActivityStop", null, null);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		hidden("dispatchActivityDestroy", null, null);
		hidden("setOnPreferenceTreeClickListener", PreferenceManager.OnPreferenceTreeClickListener.class, null);
	}

	/** Adds the preferences of an XML resource to the screen, which the PreferenceManager then finds preferences in. */
	public void addPreferencesFromResource(int preferencesResId)
	{
		screen = manager.inflateFromResource(getActivity(), preferencesResId, screen);
		hidden("setPreferences", PreferenceScreen.class, screen);
		if (list != null)
			screen.bind(list);
	}

	/** Finds a preference of the screen (or of its nested screens) by key. */
	public Preference findPreference(CharSequence key)
	{
		return screen == null ? null : screen.findPreference(key);
	}

	public PreferenceManager getPreferenceManager()
	{
		return manager;
	}

	/** The preference-tree click hook: true when the click is handled here, so the preference starts no intent. */
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		return false;
	}

	private void hidden(String name, Class<?> parameterType, Object argument)
	{
		try
		{
			final Method method = parameterType == null ? PreferenceManager.class.getDeclaredMethod(name)
					: PreferenceManager.class.getDeclaredMethod(name, parameterType);
			method.setAccessible(true);
			if (parameterType == null)
				method.invoke(manager);
			else
				method.invoke(manager, argument);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
