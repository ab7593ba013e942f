package de.brataLio.eventBus;

import de.brataLio.Helper;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.EventHandlerAddedEvent;
import de.brataLio.eventBus.events.EventHandlerRemovedEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The class EventBus implements some verry basic functions for an event bus.
 */
public class EventBus {


	protected final static Logger logger = LogManager.getLogger(EventBus.class);
	/**
	 * The single instance returned by get().
	 */
	protected static EventBus eventBus = new EventBus(); // Singleton :-)
	/**
	 * Keeps one AllOfEvent per class, so allOf returns the same instance for repeated calls.
	 */
	protected static Map<Class<? extends Event>, AllOfEvent> allOfCache = Collections.synchronizedMap(new HashMap<>());


	public static EventBus get() {
		return eventBus;
	}


	/**
	 * IMMEDIATE runs the listener on the firing thread while the listener list is locked. SWING
	 * and JFX post it to the respective UI thread.
	 */
	public static enum ExecutionContext {
		JFX,
		SWING,
		IMMEDIATE
	}


	public static interface EventListener {


		void onDesktopClientEvent(Event event);
	}


	/**
	 * An event listener that holds the wrapped event listener weakly and deregisters itself
	 * once the wrapped event listener has been garbage collected.
	 */
	public static class WeakEventListenerWrapper implements EventListener {


		/**
		 * Only a weak reference, so registering through the wrapper does not keep the wrapped
		 * listener reachable.
		 */
		WeakReference<EventListener> weakReference;


		public WeakEventListenerWrapper(EventListener eventListener) {
			this.weakReference = new WeakReference<>(eventListener);
		}


		@Override
		public void onDesktopClientEvent(Event event) {
			EventListener eventListener;
			// After the wrapped listener has been collected, the wrapper removes itself on its
			// next event. Java locks are reentrant, so this also works when it is called from an
			// IMMEDIATE dispatch inside fireEvent.
			if((eventListener = weakReference.get()) == null)
				EventBus.get().removeEventListener(this);
			else
				eventListener.onDesktopClientEvent(event);
		}
	}


	/**
	 * Pseudo event that stands for a whole event class. A listener registered with it receives
	 * every event that is an instance of that class.
	 */
	public static class AllOfEvent extends Event {


		final Class<? extends Event> eventClass;


		protected AllOfEvent(Class<? extends Event> eventClass) {
			this.eventClass = eventClass;
		}


		@Override
		public boolean isFiresFor(Event event) {
			// Against another AllOfEvent it matches when that one's class is the same class or a
			// subclass, so firing allOf(Sub) reaches listeners of allOf(Base).
			if(event instanceof AllOfEvent)
				return eventClass.isAssignableFrom(((AllOfEvent)event).eventClass);

			return eventClass.isInstance(event);
		}


		@Override
		public boolean isType(Class<? extends Event> eventClass) {
			return this.eventClass.isAssignableFrom(eventClass);
		}


		@Override
		public String toString() {
			return "All of " + this.eventClass.getSimpleName();
		}
	}


	public static AllOfEvent allOf(Class<? extends Event> eventClass) {
		AllOfEvent allOfEvent;
		// The first lookup runs without the lock and is repeated inside it, so only one instance
		// per class is stored.
		if((allOfEvent = allOfCache.get(eventClass)) == null) {
			synchronized(allOfCache) {
				if((allOfEvent = allOfCache.get(eventClass)) == null) {
					allOfEvent = new AllOfEvent(eventClass);
					allOfCache.put(eventClass, allOfEvent);
				}
			}
		}

		return allOfEvent;
	}


	protected static class RegisteredEvent {


		protected EventListener    eventListener;
		protected ExecutionContext executionContext;
		protected Event            baseEvent;


		protected RegisteredEvent(Event baseEvent, ExecutionContext executionContext, EventListener eventListener) {
			this.baseEvent = baseEvent;
			this.eventListener = eventListener;
			this.executionContext = executionContext;
		}


		public EventListener getEventListener() {
			return this.eventListener;
		}


		public ExecutionContext getExecutionContext() {
			return this.executionContext;
		}


		public Event getBaseEvent() {
			return this.baseEvent;
		}
	}


	/**
	 * Guarded by synchronizing on the list itself. Every read and every change takes that lock.
	 */
	protected List<RegisteredEvent> registeredEventListeners = new ArrayList<>();


	/**
	 * The method getCountOfEventListenersForEvent(Event) returns the number of registered
	 * events for the specified type.
	 *
	 * @param event		The event for which the event listeners shall be counted
	 * @return	The number of registered event listeners.
	 */
	public int getCountOfEventListenersForEvent(Event event) {
		int count = 0;
		RegisteredEvent registeredEvent;
		synchronized(this.registeredEventListeners) {
			for(Iterator<RegisteredEvent> iterator = this.registeredEventListeners.iterator(); iterator.hasNext();) {
				registeredEvent = iterator.next();
				if(registeredEvent.getBaseEvent().isFiresFor(event))
					++count;
			}
		}

		return count;
	}


	/**
	 * The method getCountOfEventListenersForEvent(Event, Class) returns the number of registered
	 * events for the specified type.
	 *
	 * @param event			The event for which the event listeners shall be counted
	 * @param baseEventType	The base class of the classes registered as observer (at most 1
	 * 						observer will be counted)
	 * @return	The number of registered event listeners.
	 */
	@SuppressWarnings("rawtypes")
	public int getCountOfEventListenersForEvent(Event event, Class baseEventType) {
		int count = 0;
		RegisteredEvent registeredEvent;
		synchronized(this.registeredEventListeners) {
			// Stops at the first match, so the result is only ever 0 or 1.
			for(Iterator<RegisteredEvent> iterator = this.registeredEventListeners.iterator(); iterator.hasNext();)
				if((registeredEvent = iterator.next()).getBaseEvent().isFiresFor(event) && baseEventType.isAssignableFrom(registeredEvent.getBaseEvent().getClass())) {
					++count;
					break;
				}
		}

		return count;
	}


	/**
	 * The method addEventListener(Class, ExecutionContext, EventListener) registers the specified event listener for the specified event class.
	 *
	 * @param baseEventType		The event class to be handled
	 * @param executionContext	The execution context in which the event should be fired
	 * @param eventListener		The event listener that should be invoked for the specified event
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void addEventListener(Class<? extends Event> baseEventType, ExecutionContext executionContext, EventListener eventListener) {
		addEventListener(allOf(baseEventType), executionContext, eventListener);
	}


	/**
	 * The method addEventListener(Event, ExecutionContext, EventListener) registers the specified event listener for the specified event.
	 *
	 * @param event				The event to be handled
	 * @param executionContext	The execution context in which the event should be fired
	 * @param eventListener		The event listener that should be invoked for the specified event
	 */
	public void addEventListener(Event event, ExecutionContext executionContext, EventListener eventListener) {
		synchronized(this.registeredEventListeners) {
			this.registeredEventListeners.add(new RegisteredEvent(event, executionContext, eventListener));
			// Fired while the lock is still held, so IMMEDIATE listeners of EventHandlerAddedEvent
			// run before this method returns.
			fireEvent(new EventHandlerAddedEvent(event));
		}
	}


	/**
	 * The method removeEventListener(Event, EventListener) deregisters the specified event listener for the specified event.
	 *
	 * @param event				The event to be handled
	 * @param eventListener		The event listener that should be invoked for the specified event
	 */
	public void removeEventListener(Event event, EventListener eventListener) {
		synchronized(this.registeredEventListeners) {
			for(Iterator<RegisteredEvent> iterator = new ArrayList<>(this.registeredEventListeners).iterator(); iterator.hasNext();) {
				RegisteredEvent registeredEvent = iterator.next();
				// Listeners are compared by identity, so a listener that was added inside a
				// WeakEventListenerWrapper must be removed with that wrapper. Every matching
				// registration is removed, and each gets its own EventHandlerRemovedEvent.
				if(event.isSameType(registeredEvent.getBaseEvent()) && registeredEvent.getEventListener() == eventListener) {
					if(this.registeredEventListeners.remove(registeredEvent))
						fireEvent(new EventHandlerRemovedEvent(registeredEvent.getBaseEvent()));
				}
			}
		}
	}


	/**
	 * The method removeEventListener(Class, EventListener) deregisters the specified event class listener for the specified event listener.
	 *
	 * @param baseEventType		The event class to be handled
	 * @param eventListener		The event listener that should be invoked for the specified event
	 */
	public void removeEventListener(Class<? extends Event> baseEventType, EventListener eventListener) {
		removeEventListener(allOf(baseEventType), eventListener);
	}


	/**
	 * The method removeEventListener(EventListener) deregisters the specified event listener for all events.
	 *
	 * @param eventListener		The event listener that should be invoked for the specified event
	 */
	public void removeEventListener(EventListener eventListener) {
		synchronized(this.registeredEventListeners) {
			for(Iterator<RegisteredEvent> iterator = new ArrayList<>(this.registeredEventListeners).iterator(); iterator.hasNext();) {
				RegisteredEvent registeredEvent = iterator.next();
				if(registeredEvent.getEventListener() == eventListener) {
					if(this.registeredEventListeners.remove(registeredEvent))
						fireEvent(new EventHandlerRemovedEvent(registeredEvent.getBaseEvent()));
				}
			}
		}
	}


	/**
	 * The method fireEvent(Event) fires the specified event.
	 *
	 * @param event		The event to be fired.
	 */
	public void fireEvent(Event event) {
		logger.debug("Firing event {}", event);

		synchronized(this.registeredEventListeners) {
			// The scan walks from the end of a copy of the list, so IMMEDIATE listeners that change
			// the registrations do not disturb the current dispatch.
			List<RegisteredEvent> registeredEvents = new ArrayList<>(this.registeredEventListeners);
			for(int i = registeredEvents.size()-1; i >= 0; --i) {
				RegisteredEvent registeredEvent = registeredEvents.get(i);
				if(registeredEvent.getBaseEvent().isFiresFor(event)) {
					EventListener eventListener = registeredEvent.getEventListener();
					if(ExecutionContext.IMMEDIATE.equals(registeredEvent.getExecutionContext())) {
						eventListener.onDesktopClientEvent(event);
					} else
						fireEventListenerAsync(event, eventListener, registeredEvent.getExecutionContext());
				}
			}
		}
	}


	private void fireEventListenerAsync(final Event event, final EventListener eventListener, ExecutionContext executionContext) {
		Runnable runnable = () -> eventListener.onDesktopClientEvent(event);
		// Every context other than SWING is posted to the JavaFX thread.
		if(ExecutionContext.SWING.equals(executionContext))
			Helper.runLaterInSwingThread(runnable);
		else
			Platform.runLater(runnable);
	}


	/**
	 * The method fireEvent(Event, Runnable) fires the specified event and runs the specified
	 * runnable when all event listeners have been performed.
	 *
	 * @param event		The event to be fired.
	 * @param runnable	The runnable to be run when all event listeners have been passed through.
	 */
	public void fireEvent(Event event, Runnable runnable) {
		logger.debug("Firing event {}", event);

		synchronized(this.registeredEventListeners) {
			int count = 0;
			// The counter starts at the full list size, not at the number of matching asynchronous
			// listeners.
			List<RegisteredEvent> registeredEvents = new ArrayList<>(this.registeredEventListeners);
			MutableInt asyncEventListenerCounter = new MutableInt(registeredEvents.size()); // assuming all listeners want to compute in async mode...
			for(int i = registeredEvents.size()-1; i >= 0; --i) {
				RegisteredEvent registeredEvent = registeredEvents.get(i);
				if(registeredEvent.getBaseEvent().isFiresFor(event)) {
					EventListener eventListener = registeredEvent.getEventListener();
					if(ExecutionContext.IMMEDIATE.equals(registeredEvent.getExecutionContext())) {
						eventListener.onDesktopClientEvent(event);
						// count covers every registration that is not handed to an asynchronous
						// listener, both immediate and non-matching ones.
						++count;
					} else
						fireEventListenerAsync(event, eventListener, registeredEvent.getExecutionContext(), asyncEventListenerCounter, runnable);
				} else
					++count;
			}
			// There are no (more) asynchronous event listeners so the callback has to be triggered.
			synchronized(asyncEventListenerCounter) {
				// Locked on the counter because asynchronous listeners update it from the Swing
				// and JavaFX threads. If applying a non-zero count brings intValue() to zero or
				// below, or there are no registrations, runnable runs here on the calling thread.
				// Otherwise an asynchronous listener runs it.
				asyncEventListenerCounter.subtract(count);
				if(asyncEventListenerCounter.intValue() <= 0 && (count > 0 || registeredEvents.isEmpty()))
					runnable.run();
			}
		}
	}


	/**
	 * The method fireEventListenerAsync(Event, EventListener, ExecutionContext, MutableInt, Runnable)
	 * will fire the specified event on the specified event listener within the specified execution
	 * context and will decrement the counter when the event has been handled.
	 *
	 * @param event					The event to be fired.
	 * @param eventListener			The event listener which shall be invoked with the specified event.
	 * @param executionContext		The execution context in which the event listener shall be invoked.
	 * @param asyncEventListenerCounter	The counter of event listeners that have not been passed through yet.
	 * @param runnable				A runnable to be invoked after the event has been fired
	 * 								on all event listeners.
	 */
	private void fireEventListenerAsync(final Event event, final EventListener eventListener, ExecutionContext executionContext, final MutableInt asyncEventListenerCounter, final Runnable runnable) {
		Runnable asyncRunnable = () -> {
			eventListener.onDesktopClientEvent(event);
			// The listener itself runs outside this lock. runnable runs on the UI thread of
			// whichever asynchronous listener brings intValue() to zero or below.
			synchronized(asyncEventListenerCounter) {
				asyncEventListenerCounter.decrement();
				if(asyncEventListenerCounter.intValue() <= 0)
					runnable.run();
			}
		};
		if(ExecutionContext.SWING.equals(executionContext))
			Helper.runLaterInSwingThread(asyncRunnable);
		else
			Platform.runLater(asyncRunnable);
	}
}
