/*
 * Wraps an optional Moat video-analytics library that is reached only through reflection, so the
 * app runs whether or not those classes are present. Every reflective lookup or call is caught and
 * rethrown as WrappedException, which callers either pass on or, in runOnMainThread and
 * initialize, absorb. initialize sets the static status by checking the context, the API level and
 * whether the library is present, then starts the library with options built by TrackerOptions.
 * Tracking goes from TrackerFactory.create, to createCustomTracker with a ReactiveTrackerPlugin,
 * to VideoTrackerWrapper calls such as trackVideoAd and dispatchEvent, whose AdEvent and
 * AdEventType values are turned into the library's own objects by name.
 */
package com.elvovia.ad;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

class MoatBridge {
    private static final String logTag = "com.elvovia.ad.ay";

    /**
     * Holds a library plugin instance built from a partner code; if the class or its String
     * constructor cannot be found or fails, the field is left null and createCustomTracker later
     * refuses it.
     */
    static class ReactiveTrackerPlugin {
        private static final String logTag = "com.elvovia.ad.ay$h";

        @NonNull
        final Object plugin;

        ReactiveTrackerPlugin(String partnerCode) {
            Object instance = null;
            try {
                final Class<?>[] constructorArgTypes = new Class<?>[] {String.class};
                final Object[] constructorArgs = new Object[] {partnerCode};
                // Any Throwable, including the WrappedException from loadPluginClass, is swallowed
                // below so construction itself never fails; instance stays null in that case.
                instance = loadPluginClass().getConstructor(constructorArgTypes).newInstance(constructorArgs);
            } catch (Throwable ignored) {
            }
            plugin = instance;
        }

        /**
         * Class.forName failures such as ClassNotFoundException or LinkageError are caught as
         * Throwable and wrapped, so callers handle one checked exception type.
         */
        private static Class<?> loadPluginClass() throws WrappedException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.ReactiveVideoTrackerPlugin");
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }
    }

    interface ThrowingAction {
        void run() throws WrappedException;
    }

    /**
     * Posts the action to the main looper's queue and returns at once; the action runs later on
     * the main thread, and anything it throws is reported through Logger instead of reaching the
     * caller or the looper.
     */
    static void runOnMainThread(final String actionName, final ThrowingAction action) {
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            final void execute() {
                try {
                    action.run();
                } catch (WrappedException wrappedException) {
                    Logger.reportError(wrappedException);
                } catch (Throwable t) {
                    Logger.reportError(t);
                }
            }
        });
    }

    /**
     * Holds the object returned by the library factory's static create method; a failed lookup or
     * call leaves factory null, which then surfaces in createCustomTracker because getClass on
     * null throws and is wrapped there.
     */
    static class TrackerFactory {
        private static final String logTag = "com.elvovia.ad.ay$e";

        private final Object factory;

        private TrackerFactory() {
            Object instance = null;
            try {
                Class<?> factoryClass = loadFactoryClass();
                Method createMethod = factoryClass.getMethod("create");
                // A null receiver works here because create is a static method; any failure leaves
                // instance null.
                instance = createMethod.invoke(null);
            } catch (Throwable ignored) {
            }
            factory = instance;
        }

        /**
         * Construction swallows its own failures, so this returns a factory object even when the
         * library is absent.
         */
        static TrackerFactory create() throws WrappedException {
            return new TrackerFactory();
        }

        private static Class<?> loadFactoryClass() throws WrappedException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatFactory");
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }

        /**
         * Looks up the factory's createCustomTracker method taking the plugin base type, invokes
         * it with the plugin instance and wraps the returned tracker. A null plugin object, a null
         * factory, a missing class or method, or a failure inside the library all end as
         * WrappedException, since even the explicit throw below is caught and rewrapped by the
         * catch block.
         */
        final VideoTrackerWrapper createCustomTracker(ReactiveTrackerPlugin plugin)
                throws WrappedException {
            try {
                Class<?> moatPluginClass = Class.forName("com.moat.analytics.mobile.fiv.MoatPlugin");
                // getMethod matches declared parameter types exactly, so the MoatPlugin type is
                // passed rather than the plugin's concrete class.
                Method createCustomTracker = factory.getClass().getMethod("createCustomTracker", moatPluginClass);
                // Can only pass the plugin object if it is non-null.
                if (plugin.plugin == null)
                    throw new WrappedException(null);
                Object tracker = createCustomTracker.invoke(factory, new Object[] {plugin.plugin});
                return new VideoTrackerWrapper(tracker);
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }
    }

    /**
     * Each method looks up the named public method on the tracker's runtime class at call time and
     * invokes it; no Method objects are cached, so every call repeats the lookup.
     */
    static class VideoTrackerWrapper {
        private static final String logTag = "com.elvovia.ad.ay$g";

        @NonNull
        private final Object tracker;

        VideoTrackerWrapper(Object tracker) {
            this.tracker = tracker;
        }

        final void stopTracking() throws WrappedException {
            try {
                Class<?> trackerClass = tracker.getClass();
                Method stopTracking = trackerClass.getMethod("stopTracking");
                stopTracking.invoke(tracker);
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }

        final void dispatchEvent(AdEvent event) throws WrappedException {
            try {
                Class<?> trackerClass = tracker.getClass();
                Class<?> adEventClass = AdEvent.loadEventClass();
                Method dispatchEvent = trackerClass.getMethod("dispatchEvent", adEventClass);
                // createNativeEvent builds the library's event object; a WrappedException from it
                // is wrapped again by the catch below.
                dispatchEvent.invoke(tracker, event.createNativeEvent());
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }

        final boolean trackVideoAd(Map<String, String> videoProperties, Integer duration,
                                   View adContainerView) throws WrappedException {
            try {
                Class<?> trackerClass = tracker.getClass();
                Method trackVideoAd = trackerClass.getMethod("trackVideoAd", Map.class, Integer.class, View.class);
                // invoke returns an Object; the cast through Boolean unboxes it, and a null result
                // would raise a NullPointerException that the catch wraps.
                return (boolean)(Boolean)trackVideoAd.invoke(tracker, videoProperties, duration, adContainerView);
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }

        /**
         * The boxed Double matches the signature found by getMethod, e.g. AdEvent.VOLUME_MUTED
         * (0.0) or AdEvent.VOLUME_FULL (1.0).
         */
        final void setPlayerVolume(Double volume) throws WrappedException {
            try {
                Class<?> trackerClass = tracker.getClass();
                Method setPlayerVolume = trackerClass.getMethod("setPlayerVolume", Double.class);
                setPlayerVolume.invoke(tracker, volume);
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }
    }

    /**
     * Mirrors the library's options object: the two final flags are always false, while
     * disableLocationServices and loggingEnabled can be set before createNativeOptions copies them
     * across.
     */
    static class TrackerOptions {
        private static final String logTag = "com.elvovia.ad.ay$f";

        final boolean autoTrackGmaInterstitials;

        final boolean disableAdIdCollection;

        boolean disableLocationServices;

        boolean loggingEnabled;

        TrackerOptions() {
            autoTrackGmaInterstitials = false;
            disableAdIdCollection = false;
            disableLocationServices = false;
            loggingEnabled = false;
        }

        static Class<?> loadOptionsClass() throws WrappedException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatOptions");
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }

        /**
         * Creates the library options through its public no-argument constructor, then copies each
         * flag into the matching public boolean field; a missing field name or a non-boolean field
         * makes the whole call fail with WrappedException.
         */
        final Object createNativeOptions() throws WrappedException {
            try {
                Class<?> optionsClass = TrackerOptions.loadOptionsClass();
                Constructor<?> optionsConstructor = optionsClass.getConstructor();
                Object options = optionsConstructor.newInstance();

                // Boolean fields.
                Field field = options.getClass().getField("autoTrackGMAInterstitials");
                // The library field spells GMA in capitals, unlike the local field name.
                field.setBoolean(options, this.autoTrackGmaInterstitials);

                field = options.getClass().getField("disableAdIdCollection");
                field.setBoolean(options, this.disableAdIdCollection);

                field = options.getClass().getField("disableLocationServices");
                field.setBoolean(options, this.disableLocationServices);

                field = options.getClass().getField("loggingEnabled");
                field.setBoolean(options, this.loggingEnabled);

                return options;
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }
    }

    /**
     * Lazily created process-wide singleton guarded by lock; it holds no state, while
     * getMoatInstance asks the library for its own singleton on each call.
     */
    static class Analytics {
        private static final String logTag = "com.elvovia.ad.ay$d";

        private static final Object lock = new Object();
        private static Analytics instance = null;

        static Class<?> loadAnalyticsClass() throws WrappedException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAnalytics");
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }

        static Object getMoatInstance() throws WrappedException {
            try {
                Class<?> analyticsClass = loadAnalyticsClass();
                Method instanceMethod = analyticsClass.getMethod("getInstance");
                // A null receiver is used because getInstance is static.
                return instanceMethod.invoke(null);
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }

        static Analytics getSharedInstance() throws WrappedException {
            // Holding lock makes the null check and the assignment one step, so concurrent first
            // callers all get the same instance.
            synchronized (lock) {
                if (Analytics.instance == null) {
                    Analytics.instance = new Analytics();
                }
                return Analytics.instance;
            }
        }

        private Analytics() { }
    }

    /**
     * Event type plus an optional play head and volume; createNativeEvent picks the library
     * constructor with the most arguments the non-null fields allow.
     */
    static class AdEvent {
        private static final String logTag = "com.elvovia.ad.ay$b";

        static final Double VOLUME_FULL = 1.0;
        static final Double VOLUME_MUTED = 0.0;

        private final AdEventType eventType;
        private Integer playHead;
        private Double volume;

        AdEvent(AdEventType eventType) {
            this.playHead = null;
            this.volume = null;
            this.eventType = eventType;
        }

        /**
         * volume keeps its default null here, so this event maps to the two-argument library
         * constructor.
         */
        AdEvent(AdEventType eventType, Integer playHead) {
            this.eventType = eventType;
            this.playHead = playHead;
        }

        static Class<?> loadEventClass() throws WrappedException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAdEvent");
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }

        /**
         * Chooses a constructor by which fields are non-null: type, play head and volume give the
         * three-argument form, type and play head the two-argument form, type alone the
         * one-argument form. Example: new AdEvent(AD_EVT_MID_POINT, 15000) has a null volume, so
         * the second branch builds the event from the native MID_POINT constant and 15000. A null
         * eventType reaches the RuntimeException, which is wrapped like any other failure.
         */
        final Object createNativeEvent() throws WrappedException {
            try {
                if (eventType != null && playHead != null && volume != null) {
                    Class<?> eventClass = loadEventClass();
                    Constructor<?> eventConstructor = eventClass.getConstructor(
                            AdEventType.loadEventTypeClass(), Integer.class, Double.class);
                    return eventConstructor.newInstance(
                            eventType.toNativeEvent(), playHead, volume
                    );
                } else if (eventType != null && playHead != null) {
                    Class<?> eventClass = loadEventClass();
                    Constructor<?> eventConstructor =
                            eventClass.getConstructor(AdEventType.loadEventTypeClass(), Integer.class);
                    return eventConstructor.newInstance(
                            eventType.toNativeEvent(), playHead
                    );
                } else if (eventType != null) {
                    Class<?> eventClass = loadEventClass();
                    Constructor<?> eventConstructor = eventClass.getConstructor(AdEventType.loadEventTypeClass());
                    return eventConstructor.newInstance(eventType.toNativeEvent());
                } else {
                    // This should never happen.
                    throw new RuntimeException();
                }
            } catch(Throwable t) {
                throw new WrappedException(t);
            }
        }
    }

    /**
     * Local constants that map one to one, by identical name, onto the library's event type
     * constants.
     */
    enum AdEventType {
        AD_EVT_COMPLETE,
        AD_EVT_ENTER_FULLSCREEN,
        AD_EVT_EXIT_FULLSCREEN,
        AD_EVT_FIRST_QUARTILE,
        AD_EVT_MID_POINT,
        AD_EVT_PAUSED,
        AD_EVT_PLAYING,
        AD_EVT_SKIPPED,
        AD_EVT_START,
        AD_EVT_STOPPED,
        AD_EVT_THIRD_QUARTILE,
        AD_EVT_VOLUME_CHANGE;

        /**
         * Returns the library enum constant with the same name through Enum.valueOf; a name the
         * library lacks throws IllegalArgumentException, which becomes WrappedException. Each case
         * loads the enum class by name again.
         */
        final Object toNativeEvent() throws WrappedException {
            try {
                switch (this) {
                    case AD_EVT_COMPLETE:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_COMPLETE");
                    case AD_EVT_ENTER_FULLSCREEN:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_ENTER_FULLSCREEN");
                    case AD_EVT_EXIT_FULLSCREEN:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_EXIT_FULLSCREEN");
                    case AD_EVT_FIRST_QUARTILE:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_FIRST_QUARTILE");
                    case AD_EVT_MID_POINT:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_MID_POINT");
                    case AD_EVT_PAUSED:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_PAUSED");
                    case AD_EVT_PLAYING:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_PLAYING");
                    case AD_EVT_SKIPPED:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_SKIPPED");
                    case AD_EVT_START:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_START");
                    case AD_EVT_STOPPED:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_STOPPED");
                    case AD_EVT_THIRD_QUARTILE:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_THIRD_QUARTILE");
                    case AD_EVT_VOLUME_CHANGE:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_VOLUME_CHANGE");
                    default:
                        // This should never happen
                        throw new RuntimeException();
                }
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }

        /**
         * The unchecked cast to Class<Enum> lets Enum.valueOf accept a class loaded by name; if
         * that class were not an enum, valueOf would fail later rather than here.
         */
        static Class<Enum> loadEventTypeClass() throws WrappedException {
            try {
                return (Class<Enum>)Class.forName("com.moat.analytics.mobile.fiv.MoatAdEventType");
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }
    }

    /**
     * Returns a MoatStatus constant. It is NOT_INITIALIZED until initialize has run.
     */
    static int getStatus() {
        return status;
    }

    /**
     * Never throws to the caller. Sets status to UNSUPPORTED for a non-Application context, an API
     * level below JELLY_BEAN or any reflection failure, to DISABLED when enabled is false, and to
     * INITIALIZED once the library's start method returns. The checks run in order, so enabled is
     * only looked at after support is established: a disabled call on an old device yields
     * UNSUPPORTED, not DISABLED.
     */
    static void initialize(Context context, boolean enabled) {
        try {
            if (!(context instanceof Application)) {
                // Only an Application context is accepted.
                status = MoatStatus.UNSUPPORTED;
                return;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Not supported for API level 15 or less.
                status = MoatStatus.UNSUPPORTED;
                return;
            }

            if (Analytics.loadAnalyticsClass() == null) {
                // Moat not included in the app.
                status = MoatStatus.UNSUPPORTED;
                return;
            }

            if (enabled) {
                final TrackerOptions options = new TrackerOptions();
                // Location services are always disabled here; the other flags keep their false
                // defaults, so library logging stays off.
                options.disableLocationServices = true;

                // Makes sure the local Analytics singleton exists before the library is started.
                Analytics.getSharedInstance();
                Application application = (Application) context;
                try {
                    // MoatAnalytics.getInstance().start(options, application), called by reflection.
                    Object moatAnalyticsInstance = Analytics.getMoatInstance();
                    Object nativeOptions = options.createNativeOptions();
                    Class<?> moatAnalyticsClass = moatAnalyticsInstance.getClass();
                    Class<?> optionsClass = TrackerOptions.loadOptionsClass();
                    // getMethod needs the options class and Application exactly as start declares
                    // them; using the context's runtime class would not match.
                    Method startMethod = moatAnalyticsClass.getMethod("start", optionsClass, Application.class);
                    startMethod.invoke(moatAnalyticsInstance, nativeOptions, application);
                    status = MoatStatus.INITIALIZED;
                } catch (Throwable t) {
                    // Lookup or start failures are rewrapped and reach the outer handler, which
                    // sets UNSUPPORTED, so a failed start never leaves status INITIALIZED.
                    throw new WrappedException(t);
                }

                status = MoatStatus.INITIALIZED;
            } else {
                status = MoatStatus.DISABLED;
            }
        } catch (WrappedException e) {
            // We may be here if the app did not include Moat.
            status = MoatStatus.UNSUPPORTED;
        }
    }

    /**
     * Starts at NOT_INITIALIZED and is written only by initialize; each later initialize call
     * overwrites the previous result.
     */
    private static int status = MoatStatus.NOT_INITIALIZED;
}
