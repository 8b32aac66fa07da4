/*
 * Chooses one profiling backend per process and exposes it together with its metric sink. The
 * first getBackend call picks the native-backed backend on dev builds and the do-nothing backend
 * otherwise, and later calls return that same instance. The native backend forwards timing calls
 * straight to ProfilesNative and keeps metrics in a ProfileStore. At init it hands that store to
 * native code, wrapped in ProfilesPlatformNative, so native code can read the values back. Its
 * start and stop only call the matching native functions.
 */
package com.netease.nrtc.profile;

import com.netease.nrtc.utility.EnvironmentUtil;

public class ProfileManager {
    /**
     * Created lazily by getBackend and never replaced afterward; it is null until the first call.
     */
    private static ProfileBackend backend;

    public interface ProfileBackend {
        ProfileSink getSink();

        void init(boolean isRelease);

        void start();

        void stop();

        boolean isStub();

        String begin(String label, String namespan, String tag, int event);

        String beginMultiThread(String label, String namespan, String tag, int event);

        void beginWithId(String label, String namespan, String tag, String id, int event);

        void end(String id);

        void endWithId(String label, String namespan, String tag, String id);

        void duration(String label, String namespan, String tag, int cost);
    }

    /**
     * The null check is repeated under the class lock so that concurrent first callers end up
     * sharing one backend. The build check runs only at that first creation, so the choice holds
     * for the rest of the process.
     */
    public static ProfileBackend getBackend() {
        if (backend == null) {
            synchronized (ProfileManager.class) {
                if (backend == null) {
                    if (EnvironmentUtil.isDevBuild()) {
                        backend = new NativeProfileBackend();
                    } else {
                        backend = new NoopProfileBackend();
                    }
                }
            }
        }
        return backend;
    }

    /**
     * Returns the chosen backend's sink; if no backend exists yet, this call also triggers backend
     * selection.
     */
    public static ProfileSink getSink() {
        return getBackend().getSink();
    }

    /**
     * Discards every timing call, and begin and beginMultiThread return null instead of an id.
     */
    static class NoopProfileBackend implements ProfileBackend {
        private ProfileSink sink;

        private NoopProfileBackend() {
            sink = new NoopProfileSink();
        }

        @Override
        public ProfileSink getSink() {
            return sink;
        }

        @Override
        public void init(boolean isRelease) {
            // Native code is still initialized here, but always in stub mode and with no data
            // source, whatever isRelease says.
            ProfilesNative.nativeInit(true, null);
        }

        @Override
        public void start() {

        }

        @Override
        public void stop() {

        }

        @Override
        public void duration(String label, String namespan, String tag, int cost) {

        }

        @Override
        public boolean isStub() {
            return true;
        }

        @Override
        public String begin(String label, String namespan, String tag, int event) {
            return null;
        }

        @Override
        public String beginMultiThread(String label, String namespan, String tag, int event) {
            return null;
        }

        @Override
        public void beginWithId(String label, String namespan, String tag, String id, int event) {

        }

        @Override
        public void end(String id) {

        }

        @Override
        public void endWithId(String label, String namespan, String tag, String id) {

        }
    }

    /**
     * Forwards every timing call unchanged to the matching ProfilesNative function. Its sink is
     * the same ProfileStore that init exposes to native code, so values set through getSink are
     * the ones native reads.
     */
    static class NativeProfileBackend implements ProfileBackend {
        private ProfileStore store;

        private NativeProfileBackend() {
            store = new ProfileStore();
        }

        @Override
        public ProfileSink getSink() {
            return store;
        }

        @Override
        public void init(boolean isRelease) {
            // The stub flag follows isRelease, so a release init runs native in stub
            // mode; the store is wrapped so native can pull from it.
            ProfilesNative.nativeInit(isRelease, new ProfilesPlatformNative(store));
        }

        @Override
        public void start() {
            ProfilesNative.nativeStart();
        }

        @Override
        public void stop() {
            ProfilesNative.nativeStop();
        }

        @Override
        public void duration(String label, String namespan, String tag, int cost) {
            ProfilesNative.nativeDuration(label, namespan, tag, cost);
        }

        @Override
        public boolean isStub() {
            return false;
        }

        @Override
        public String begin(String label, String namespan, String tag, int event) {
            // Returns the id that native produces for this open timing; end takes that id to close
            // it.
            return ProfilesNative.nativeBegin(label, namespan, tag, event);
        }

        @Override
        public String beginMultiThread(String label, String namespan, String tag, int event) {
            return ProfilesNative.nativeBeginMultiThread(label, namespan, tag, event);
        }

        @Override
        public void beginWithId(String label, String namespan, String tag, String id, int event) {
            ProfilesNative.nativeBeginWithId(label, namespan, tag, id, event);
        }

        @Override
        public void end(String id) {
            ProfilesNative.nativeEnd(id);
        }

        @Override
        public void endWithId(String label, String namespan, String tag, String id) {
            ProfilesNative.nativeEndWithId(label, namespan, tag, id);
        }
    }
}
