package ro.jaldatro.series.application.events;

/**
 * EventFragmentLoading occurs when a fragment is started loading.
 * EventFragmentLoaded occurs when original fragment is loaded
 */
public class EventFragmentLoading {

}
