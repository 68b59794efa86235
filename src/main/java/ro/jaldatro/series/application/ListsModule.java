/*
 * A Guice module whose configure adds no bindings.
 */
package ro.jaldatro.series.application;

import com.google.inject.AbstractModule;

public class ListsModule extends AbstractModule {
	@Override
	protected void configure() {
	}
}
