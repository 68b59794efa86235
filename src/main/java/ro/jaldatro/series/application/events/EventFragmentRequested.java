/*
 * Asks for a Fragment class to be shown, optionally with arguments for it.
 */
package ro.jaldatro.series.application.events;

import android.app.Fragment;
import android.os.Bundle;

public class EventFragmentRequested {
	
	private Class<? extends Fragment> fragmentClass;
	private Bundle args;

	/**
	 * Leaves args null, so getArgs returns null for events built this way.
	 */
	public EventFragmentRequested(Class<? extends Fragment> clazz) {
		this.fragmentClass = clazz;
	}
	
	public EventFragmentRequested(Class<? extends Fragment> clazz, Bundle args) {
		this.fragmentClass = clazz;
		this.args = args;
	}

	public Class<? extends Fragment> getFragmentClass() {
		return fragmentClass;
	}

	public Bundle getArgs() {
		return args;
	}
}
